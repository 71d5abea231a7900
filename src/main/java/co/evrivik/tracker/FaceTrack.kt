package co.evrivik.tracker

import co.evrivik.avatar.ExpressionBlendshapes
import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import co.evrivik.tracker.internal.FaceTrackerResultSerialized
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * Represents the face currently being tracked.
 *
 * This interface provides convenience methods to access the normalized expression blend shapes,
 * head rotation quaternion and head position/scale in normalized image space.
 */
interface FaceTrack : FaceTrackerResult {
    /**
     * The version reported by the underlying [FaceTracker].
     */
    val version: String

    /**
     * The result status for this frame.
     */
    val status: FaceTrackStatus

    /**
     * Use [image] as input for [FaceTracker.track], returning a new FaceTrack for the result.
     */
    fun newTrack(image: OpenGLTexture): FaceTrack
}

/**
 * The version written by [serialize].
 */
private const val serializationVersion = 1

/**
 * Blendshapes in the fixed order used for serialization.
 */
private val blendshapeList = ExpressionBlendshapes.blendshapeList

/**
 * Serialize the [FaceTrackerResult] into an array of bytes.
 */
fun FaceTrackerResult.serialize(customData: ByteArray? = null): ByteArray {
    // The header holds one byte per blendshape plus seven floats: position x and y, scale, and
    // quaternion x, y, z and w. With N blendshapes it is N + 28 bytes. The total adds 4 bytes for
    // version and length, plus the custom data.
    val headerSize = blendshapeList.size + Float.SIZE_BYTES * (2 + 1 + 4)
    val bytes = ByteBuffer.allocate(headerSize + Short.SIZE_BYTES * 2 + (customData?.size ?: 0))
    // deserializeResult reads with the same byte order, so values round-trip.
    bytes.order(ByteOrder.LITTLE_ENDIAN)
    bytes.rewind()

    for (key in blendshapeList) {
        val value = blendshapes[key] ?: 0f
        // Each value is clamped to [0, 1] and scaled to 0..255. For example, 0.5 becomes 127, 1.2
        // becomes 255, and a missing key becomes 0.
        bytes.put((max(0f, min(1f, value)) * 255).toInt().toByte())
    }

    bytes.putFloat(normalizedImagePosition.x)
    bytes.putFloat(normalizedImagePosition.y)
    bytes.putFloat(normalizedImageScale)
    bytes.putFloat(rotationQuaternion.x)
    bytes.putFloat(rotationQuaternion.y)
    bytes.putFloat(rotationQuaternion.z)
    bytes.putFloat(rotationQuaternion.w)
    bytes.putShort(serializationVersion.toShort())
    // The custom data length is stored as a 16-bit value.
    bytes.putShort((customData?.size ?: 0).toShort())
    customData?.let { bytes.put(customData) }

    return bytes.array()
}

/**
 * Deserialize the [FaceTrackerResult] from an array of bytes.
 */
fun deserializeResult(data: ByteArray): Pair<FaceTrackerResult, ByteArray?> {
    val bytes = ByteBuffer.wrap(data)
    bytes.order(ByteOrder.LITTLE_ENDIAN)
    bytes.rewind()

    val blendshapes = HashMap<String, Float>()
    for (key in blendshapeList) {
        // `and 0xff` drops sign extension, so byte 255 reads as 1.0 and 127 reads as about 0.498.
        blendshapes[key] = (bytes.get().toInt() and 0xff) / 255f
    }

    val x = bytes.getFloat().toDouble()
    val y = bytes.getFloat().toDouble()
    val scale = bytes.getFloat()
    val qx = bytes.getFloat().toDouble()
    val qy = bytes.getFloat().toDouble()
    val qz = bytes.getFloat().toDouble()
    val qw = bytes.getFloat().toDouble()

    var customData: ByteArray? = null

    // The trailer is read only if more than four bytes remain. Data with empty custom data
    // therefore comes back as null.
    if (bytes.position() < bytes.limit() - Short.SIZE_BYTES * 2) {
        val version = bytes.getShort()
        // For a version below 1, the size is not read and custom data stays null.
        if (version >= 1) {
            // The declared size is capped at the remaining bytes, so a truncated buffer never
            // reads past its end.
            val customDataSize =
                min(bytes.getShort().toInt(), bytes.limit() - bytes.position())
            customData = ByteArray(customDataSize)
            bytes.get(customData)
        }
    }

    return Pair(FaceTrackerResultSerialized(
        blendshapes,
        Vec2(x, y),
        scale,
        Vec4(qx, qy, qz, qw)
    ), customData)
}
