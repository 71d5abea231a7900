package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import java.nio.Buffer

/**
 * Actual implementation of the face tracking result
 */
data class FaceTrackerResultImpl(
    override val blendshapes: Map<String, Float>,
    override val normalizedImagePosition: Vec2,
    override val normalizedImageScale: Float,
    override val rotationQuaternion: Vec4,
    override val isFace: Boolean,
    override val headPosInCrop: Vec2,
    override val scaleInCrop: Float,
    override val cropRect: Rect,
    override var croppedImage: Buffer? = null
) : FaceTrackerResultInternal
