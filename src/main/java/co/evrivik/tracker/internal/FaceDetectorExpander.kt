/*
 * Wraps another detector, resizes any rectangle it finds, and wraps the inner detector's successor
 * so that its state carries forward.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture

internal class FaceDetectorExpander(private val scale: Float, private val previousDetector: FaceDetector): FaceDetector {
    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResultInternal?): Pair<FaceDetector, Rect?> {
        val (newDetector, rect) = previousDetector.detect(image, trackerResult)
        return if (rect != null) {
            // The inset comes from the width alone and is applied to both axes. A scale above 1
            // gives a negative inset; for example, scale 1.2 and width 100 give -20.
            val inset = (1 - scale) * rect.width
            Pair(FaceDetectorExpander(scale, newDetector), rect.insetBy(inset, inset))
        } else {
            Pair(FaceDetectorExpander(scale, newDetector), rect)
        }
    }
}
