/*
 * Shifts the inner detector's rectangle vertically by a fraction of its own height and keeps x and
 * the size unchanged, rewrapping the inner detector's next instance on every call.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture

class FaceDetectorVerticalOffset(
    private val offset: Float,
    private val previousDetector: FaceDetector
) : FaceDetector {

    override fun detect(
        image: OpenGLTexture,
        trackerResult: FaceTrackerResultInternal?
    ): Pair<FaceDetector, Rect?> {
        val (detector, rect) = previousDetector.detect(image, trackerResult)
        return if(rect != null) {
            // Example: offset 0.1 on a rectangle 200 high adds 20 to origin.y; a negative offset
            // shifts the other way.
            val offsetValue = offset * rect.extent.y;
            Pair(
                FaceDetectorVerticalOffset(offset, detector),
                Rect(
                    rect.origin.x,
                    rect.origin.y + offsetValue,
                    rect.width,
                    rect.height
                )
            )
        } else {
            Pair(
                FaceDetectorVerticalOffset(offset, detector),
                rect
            )
        }
    }
}
