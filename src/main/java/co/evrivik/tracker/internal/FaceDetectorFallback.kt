/*
 * Tries the main detector first and consults the fallback only when the main one returns null; the
 * main detector's successor is kept either way.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture

internal class FaceDetectorFallback(private val mainDetector: FaceDetector,
                                   private val fallbackDetector: FaceDetector): FaceDetector {
    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResultInternal?): Pair<FaceDetector, Rect?> {
        val (newDetector, rect) = mainDetector.detect(image, trackerResult)
        return if (rect == null) {
            val (fallbackDetectorNew, fallbackRect) = fallbackDetector.detect(image, trackerResult)
            Pair(FaceDetectorFallback(newDetector, fallbackDetectorNew), fallbackRect)
        } else {
            // The fallback did not run on this frame, so its existing instance is kept unchanged.
            Pair(FaceDetectorFallback(newDetector, fallbackDetector), rect)
        }
    }
}
