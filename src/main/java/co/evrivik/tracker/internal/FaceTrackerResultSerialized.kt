package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import co.evrivik.tracker.FaceTrackerResult
import java.nio.Buffer

/**
 * A face tracking result implementation that holds its own data
 */
internal data class FaceTrackerResultSerialized(
    override val blendshapes: Map<String, Float>,
    override val normalizedImagePosition: Vec2,
    override val normalizedImageScale: Float,
    override val rotationQuaternion: Vec4,
    override var croppedImage: Buffer? = null
) : FaceTrackerResult
