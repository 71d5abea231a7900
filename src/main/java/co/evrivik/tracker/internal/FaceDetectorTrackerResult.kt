/*
 * Builds a square face rectangle from the tracker's previous result rather than from the image, so
 * it keeps no state and always returns itself.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.tracker.OpenGLTexture

class FaceDetectorTrackerResult : FaceDetector {

    override fun detect(
        image: OpenGLTexture,
        trackerResult: FaceTrackerResultInternal?
    ): Pair<FaceDetector, Rect?> {
        if(trackerResult != null &&
           trackerResult.isFace) {
            // Example: headPosInCrop (0.5, 0.25) with crop origin (100, 50) and extent (200, 200)
            // flips y to 0.75, giving (100, 150) plus the origin, so the center is (200, 200).
            val center = (1f - trackerResult.headPosInCrop.y)
                .let { Vec2(trackerResult.headPosInCrop.x, it) }
                .times(trackerResult.cropRect.extent)
                .plus(trackerResult.cropRect.origin)

            // Side length scales with the crop height: extent.y 200 and scaleInCrop 0.5 give a
            // 100-pixel square around the center.
            val extent = trackerResult.cropRect.extent.y * trackerResult.scaleInCrop
            val extentHalf = extent / 2f
            return Pair(
                this,
                Rect(
                    center.x - extentHalf,
                    center.y - extentHalf,
                    extent,
                    extent
                )
            )
        } else {
            return Pair(this, null)
        }
    }
}
