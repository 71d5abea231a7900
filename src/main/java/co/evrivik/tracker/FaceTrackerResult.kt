package co.evrivik.tracker

import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import java.nio.Buffer

/**
 * A single prediction/result from the [FaceTracker].
 */
interface FaceTrackerResult {
    /**
     * The expression blend shapes for this frame.
     */
    val blendshapes: Map<String, Float>

    /**
     * The position of the detected face in normalized image space.
     */
    val normalizedImagePosition: Vec2

    /**
     * The scale of the detected face in normalized image space.
     */
    val normalizedImageScale: Float

    /**
     * The quaternion rotation of the head.
     */
    val rotationQuaternion: Vec4

    /**
     * Optional. The cropped image used for inference.
     */
    val croppedImage: Buffer?
}
