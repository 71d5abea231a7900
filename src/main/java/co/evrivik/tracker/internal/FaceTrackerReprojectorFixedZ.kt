/*
 * Maps a normalized image position and scale onto a plane at a fixed depth z, for a camera with
 * the given vertical field of view and aspect ratio.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.tracker.FaceTrackerReprojector
import kotlin.math.PI

class FaceTrackerReprojectorFixedZ(
    fovDegrees: Float,
    widthToHeight: Float,
    avatarWidth: Float,
    private val z: Float // depth of the plane on which x, y are solved
) : FaceTrackerReprojector {

    // height of the visible area at distance z
    private val reHeight = run {
        // Half the field of view, in radians; for example, 60 degrees at z = 2 gives a height of 2
        // * 2 * tan(30°) ≈ 2.31.
        val tan = Math.tan((PI.toFloat() * fovDegrees / 180f / 2f).toDouble()).toFloat()
        z * tan * 2
    }

    private val reWidth = reHeight * widthToHeight

    /**
     * The avatar width as a fraction of the visible width at depth z.
     */
    private val avatarScale = avatarWidth / reWidth

    override fun reproject(
        normalizedImagePosition: Vec2,
        normalizedImageScale: Float
    ): FaceTrackerReprojector.Result {
        // The image center (0.5, 0.5) maps to x = y = 0, and every point lies at depth -z.
        val position = Vec3(
            (normalizedImagePosition.x - 0.5f) * reWidth,
            (normalizedImagePosition.y - 0.5f) * reHeight,
            -this.z
        )
        // Example: avatarScale 0.25 and normalized scale 0.5 give 2.
        val scale = normalizedImageScale / avatarScale
        return FaceTrackerReprojector.Result(position, scale)
    }
}
