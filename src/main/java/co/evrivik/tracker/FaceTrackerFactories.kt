/*
 * Picks one of four internal tracker builders from a precision and a postprocessing flag. The
 * chosen builder gets the file system and OpenGL context and asynchronously produces the
 * FaceTracker.
 */
package co.evrivik.tracker

import co.evrivik.async.Future
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.renderer.OpenGLContext
import co.evrivik.tracker.internal.faceTrackerCoreMLSize16Processed
import co.evrivik.tracker.internal.faceTrackerCoreMLSize16Raw
import co.evrivik.tracker.internal.faceTrackerCoreMLSize16_192_Processed
import co.evrivik.tracker.internal.faceTrackerCoreMLSize16_192_Raw

class FaceTrackerFactories {
  companion object {
    /**
     * Return a factory that creates a [FaceTracker] backed by a model using the given [Precision].
     */
    fun faceTrackerFactoryTFLite(precision: Precision,
                                 resultPostprocessing: Boolean): FaceTrackerFactory {
      return FaceTrackerFactoryTFLite(precision, resultPostprocessing)
    }
  }

  private class FaceTrackerFactoryTFLite(private val precision: Precision,
                                         private val process: Boolean) : FaceTrackerFactory {
    override fun create(fileSystem: FileSystem,
                        context: OpenGLContext): Future<Try<FaceTracker>> {
      // High uses the Size16 builders and Low uses the Size16_192 builders, and process picks
      // Processed over Raw; for example, Low with process false calls
      // faceTrackerCoreMLSize16_192_Raw.
      return when (precision) {
        Precision.High -> if (process) faceTrackerCoreMLSize16Processed(
          fileSystem,
          context
        ) else faceTrackerCoreMLSize16Raw(fileSystem, context)
        Precision.Low -> if (process) faceTrackerCoreMLSize16_192_Processed(
          fileSystem,
          context
        ) else faceTrackerCoreMLSize16_192_Raw(
          fileSystem, context
        )
      }
    }
  }
}
