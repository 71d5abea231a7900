/*
 * Builds FaceTrack values on top of a FaceTracker and keeps each frame's tracking output as an
 * immutable snapshot. The factory first creates the tracker asynchronously, then wraps it in a
 * FaceTrack whose status is Empty. Each newTrack call runs the tracker on a texture and returns a
 * new FaceTrack holding the tracker it got back and that frame's result. Getters read the stored
 * result only when the status is Valid and otherwise return fixed defaults.
 */
package co.evrivik.tracker

import co.evrivik.async.Future
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import co.evrivik.renderer.OpenGLContext
import java.nio.Buffer

class FaceTrackFactories {
  companion object {
    /**
     * Return a factory that creates a [FaceTrack] backed by a model using the given [Precision].
     */
    fun faceTrackFactoryTFLite(precision: Precision,
                               resultPostprocessing: Boolean): FaceTrackFactory {
      return FaceTrackFactoryTFLite(precision, resultPostprocessing)
    }
  }

  private class FaceTrackFactoryTFLite(private val precision: Precision,
                               private val process: Boolean) : FaceTrackFactory {
    override fun create(fileSystem: FileSystem,
                        context: OpenGLContext): Future<Try<FaceTrack>> {
      // The mapTry continuation is resolved inside a FutureClientOnDispatchQueue built on the
      // context's dispatch queue, so wrapping the created tracker goes through that queue.
      return with(FutureClientOnDispatchQueue(context.dispatchQueue)) {
        FaceTrackerFactories.faceTrackerFactoryTFLite(precision, process).create(fileSystem, context)
          .mapTry { FaceTrackImplementation(it) }
      }
    }
  }

  /**
   * A [FaceTrack] implementation that wraps a [FaceTracker].
   */
  private class FaceTrackImplementation private constructor(private val faceTracker: FaceTracker,
                                                            private val result: FaceTrackerResult?,
                                                            override val status: FaceTrackStatus) : FaceTrack {
    override val version: String get() = faceTracker.version

    /**
     * Public entry point: there is no result and the status is Empty, so every getter returns its
     * default until newTrack is called.
     */
    constructor(faceTracker: FaceTracker) : this(faceTracker, null, FaceTrackStatus.Empty)

    /**
     * The status comes from the tracker output: a null result gives NoFacesDetected and a non-null
     * result gives Valid, so the status always agrees with whether a result exists.
     */
    private constructor(faceTracker: FaceTracker,
                        result: FaceTrackerResult?)
      : this(faceTracker,
        result,
        if (result === null) FaceTrackStatus.NoFacesDetected else FaceTrackStatus.Valid)

    override val blendshapes: Map<String, Float>
      get() {
        // Each getter uses the result only when Valid; otherwise it returns a default: an empty
        // map here, position (0.5, 0.5), scale 0.5f, identity quaternion (0,0,0,1) and a null
        // crop.
        return result?.let { if (status == FaceTrackStatus.Valid) it.blendshapes else null } ?: emptyMap()
      }

    override val normalizedImagePosition: Vec2
      get() {
        return result?.let { if (status == FaceTrackStatus.Valid) it.normalizedImagePosition else null } ?: Vec2(0.5, 0.5)
      }

    override val normalizedImageScale: Float
      get() {
        return result?.let { if (status == FaceTrackStatus.Valid) it.normalizedImageScale else null } ?: 0.5f
      }

    override val rotationQuaternion: Vec4
      get() {
        return result?.let { if (status == FaceTrackStatus.Valid) it.rotationQuaternion else null } ?: Vec4(0.0, 0.0, 0.0, 1.0)
      }

    override val croppedImage: Buffer?
      get() {
        return result?.let { if (status == FaceTrackStatus.Valid) it.croppedImage else null }
      }

    override fun newTrack(image: OpenGLTexture): FaceTrack {
      // track may return a different tracker, and the new FaceTrack keeps it so the next call
      // starts from it; this track is not changed.
      val (tracker, result) = faceTracker.track(image)
      return FaceTrackImplementation(tracker, result)
    }
  }
}
