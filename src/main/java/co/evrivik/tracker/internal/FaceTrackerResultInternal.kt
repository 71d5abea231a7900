package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.tracker.FaceTrackerResult

/**
 * A face tracking result that is usable internally
 */
interface FaceTrackerResultInternal : FaceTrackerResult {
    /** The rectangle in the image fed into the tracker that was used to generate this result */
    val cropRect: Rect
    /** The normalized X,Y position of the head in the crop rectangle */
    val headPosInCrop: Vec2
    /** The normalized scale of the head within the crop rectangle */
    val scaleInCrop: Float
    /** Whether this result actually found a face or not */
    val isFace: Boolean
}
