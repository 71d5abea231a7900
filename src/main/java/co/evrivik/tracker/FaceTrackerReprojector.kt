package co.evrivik.tracker

import co.evrivik.math.Vec2
import co.evrivik.math.Vec3

/**
 * Reprojector used to convert the face tracking result normalizedImagePosition and normalizedImageScale
 * to desired coordinate system.
 */
interface FaceTrackerReprojector {
    /**
     * Reprojected position and scale.
     */
    data class Result(val spatialPosition: Vec3, val spatialScale: Float)

    /**
     * Apply reprojection transform to the given normalizedImagePosition and normalizedImageScale.
     */
    fun reproject(normalizedImagePosition: Vec2, normalizedImageScale: Float): Result

    /**
     * Apply reprojection transform.
     */
    fun reproject(trackerResult: FaceTrackerResult): Result =
        reproject(trackerResult.normalizedImagePosition, trackerResult.normalizedImageScale)
}
