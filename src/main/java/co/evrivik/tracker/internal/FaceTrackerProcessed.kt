/*
 * Wraps another face tracker and post-processes each result: position, scale and rotation pass
 * through their own stabilizers and blendshapes pass through a processor. A new result is then
 * built with the crop fields copied unchanged. Each track call returns a new wrapper holding the
 * inner tracker's next instance and the updated stabilizer and processor states, so the returned
 * tracker must be used for the next frame.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Stabilizer
import co.evrivik.math.Vec1
import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import co.evrivik.tracker.FaceTracker
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

class FaceTrackerProcessed(
    private val faceTracker: FaceTracker,
    private val stabilizerImagePosition: Stabilizer<Vec2>,
    private val stabilizerImageScale: Stabilizer<Vec1>,
    private val stabilizerRotation: Stabilizer<Vec4>,
    private val blendshapeProcessor: BlendshapeProcessor
) : FaceTracker {

    override val version: String
        get() = faceTracker.version

    override val blendshapeNames: List<String>
        get() = faceTracker.blendshapeNames

    override fun track(image: OpenGLTexture): Pair<FaceTracker, FaceTrackerResult?> {
        val (nextTracker, trackedResult) = faceTracker.track(image)
        // Null results and results not of the internal type skip all processing and are returned
        // as they came.
        val trackerResultInternal = trackedResult as? FaceTrackerResultInternal
        return if (trackedResult != null && trackerResultInternal != null) {
            val (stabilizedImagePos, imagePos) = stabilizerImagePosition.stabilize(trackerResultInternal.normalizedImagePosition)
            // Scale is a single float, wrapped in Vec1 to fit the stabilizer and unwrapped through
            // x below.
            val (stabilizedImageScale, imageScale) = stabilizerImageScale.stabilize(Vec1(trackerResultInternal.normalizedImageScale))
            val (stabilizedRotation, rotation) = stabilizerRotation.stabilize(trackerResultInternal.rotationQuaternion)
            val (nextBlendshapeProcessor, blendshapes) = blendshapeProcessor.process(trackerResultInternal.blendshapes)
            Pair(
                FaceTrackerProcessed(
                    nextTracker,
                    stabilizedImagePos,
                    stabilizedImageScale,
                    stabilizedRotation,
                    nextBlendshapeProcessor
                ),
                FaceTrackerResultImpl(
                    blendshapes,
                    imagePos,
                    imageScale.x,
                    rotation,
                    trackerResultInternal.isFace,
                    trackerResultInternal.headPosInCrop,
                    trackerResultInternal.scaleInCrop,
                    trackerResultInternal.cropRect,
                    trackerResultInternal.croppedImage
                )
            )
        } else {
            // Without a usable result, every stabilizer and processor state carries over
            // unchanged, so smoothing resumes from the last face.
            Pair(
                FaceTrackerProcessed(
                    nextTracker,
                    stabilizerImagePosition,
                    stabilizerImageScale,
                    stabilizerRotation,
                    blendshapeProcessor
                ),
                trackedResult
            )
        }
    }
}
