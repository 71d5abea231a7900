/*
 * Wraps another face detector and smooths the rectangle it returns, passing origin and extent
 * through separate stabilizers. Each call returns a new wrapper holding the next stabilizer states
 * and the inner detector's next instance, so the returned detector must be used for the next
 * frame.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Stabilizer
import co.evrivik.math.Vec2
import co.evrivik.tracker.OpenGLTexture

class FaceDetectorStabilized(
    private val stabilizerOrigin: Stabilizer<Vec2>,
    private val stabilizerExtent: Stabilizer<Vec2>,
    private val previousDetector: FaceDetector
) : FaceDetector {
    override fun detect(
        image: OpenGLTexture,
        trackerResult: FaceTrackerResultInternal?
    ): Pair<FaceDetector, Rect?> {
        val (detector, rect) = previousDetector.detect(image, trackerResult)
        return if (rect != null) {
            // The first element of each pair is the stabilizer state for the next frame and the
            // second is the smoothed value.
            val (stabilizedOrigin, origin) = stabilizerOrigin.stabilize(rect.origin)
            val (stabilizedExtent, extent) = stabilizerExtent.stabilize(rect.extent)
            Pair(
                FaceDetectorStabilized(
                    stabilizedOrigin,
                    stabilizedExtent,
                    detector
                ),
                Rect(origin, extent)
            )
        } else {
            // With no rectangle, the stabilizer states carry over unchanged, so smoothing resumes
            // from the last face seen.
            Pair(
                FaceDetectorStabilized(
                    stabilizerOrigin,
                    stabilizerExtent,
                    detector
                ), rect
            )
        }
    }
}
