/*
 * Holds the last reported face rectangle and replaces it only when the inner detector's new
 * rectangle moves some edge by more than pixelThreshold, which suppresses small jitter. The held
 * rectangle is carried forward by returning a new instance, and the public constructor starts with
 * nothing held.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture
import kotlin.math.abs

class FaceDetectorThresholdStabilized private constructor(
    private val pixelThreshold: Double,
    private val previousDetector: FaceDetector,
    private val previousRect: Rect?
) : FaceDetector {

    constructor(pixelThreshold: Double, previousDetector: FaceDetector) : this(
        pixelThreshold,
        previousDetector,
        null
    )

    override fun detect(
        image: OpenGLTexture,
        trackerResult: FaceTrackerResultInternal?
    ): Pair<FaceDetector, Rect?> {
        val (detector, rect) = previousDetector.detect(image, trackerResult)
        if (rect != null && previousRect != null) {
            // Example with threshold 2: held minX 100 and new minX 101.5, with the other edges
            // also within 2, keeps the held rectangle; new minX 103 switches to the new one. A
            // move of exactly 2 still keeps the held rectangle, since the test is strictly
            // greater.
            val final = if (
                abs(rect.minX - previousRect.minX) > pixelThreshold ||
                abs(rect.minY - previousRect.minY) > pixelThreshold ||
                abs(rect.maxX - previousRect.maxX) > pixelThreshold ||
                abs(rect.maxY - previousRect.maxY) > pixelThreshold) {
                rect
            } else {
                previousRect
            }
            return Pair(FaceDetectorThresholdStabilized(pixelThreshold, detector, final), final)
        }
        // When either rectangle is null, the current result passes straight through; with nothing
        // held yet, the current rectangle is held from here on.
        return Pair(FaceDetectorThresholdStabilized(pixelThreshold, detector, previousRect ?: rect), rect)
    }
}
