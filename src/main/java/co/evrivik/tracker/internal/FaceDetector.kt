/*
 * Detectors return their successor and an optional face rectangle; null means no face.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture

interface FaceDetector {
    fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResultInternal?): Pair<FaceDetector, Rect?>
}
