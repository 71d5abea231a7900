/*
 * Serializes a FaceTrackerResult into a little-endian byte layout and back: 74 bytes of fixed
 * data, followed by any custom bytes. Each blendshape weight takes one byte at its own index, with
 * the result's floats and two shorts after those bytes. deserializeResult returns the decoded
 * result together with the custom bytes, or null when there are none.
 */
package co.evrivik.tracker

import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FaceTrackSerializeTest {
    private fun result(blendshapes: Map<String, Float>) = object : FaceTrackerResult {
        override val blendshapes = blendshapes
        override val normalizedImagePosition = Vec2(0.25f, 0.7f)
        override val normalizedImageScale = 0.3f
        override val rotationQuaternion = Vec4(0.1f, 0.2f, 0.3f, 0.9f)
        override val croppedImage: Buffer? = null
    }

    @Test
    fun aResultRoundTripsThroughTheByteLayout() {
        val bytes = result(mapOf("browOuterUp_L" to 0.5f, "jawOpen" to 1.2f, "browOuterUp_R" to -1f)).serialize(byteArrayOf(7, 8, 9))
        // Three bytes of custom data follow the 74-byte fixed part.
        assertEquals(74 + 3, bytes.size)
        val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Weights are clamped to 0..1 and scaled by 255. For 0.5, 127.5 is stored as 127 and read
        // back as 127/255. 1.2 stores 255, which is -1 as a signed Byte, and -1 stores 0.
        assertEquals(listOf<Byte>(127, -1, 0), listOf(bytes[0], bytes[21], bytes[41]))
        assertEquals(listOf(0.25f, 0.7f, 0.3f, 0.9f), listOf(le.getFloat(42), le.getFloat(46), le.getFloat(50), le.getFloat(66)))
        // The short at 72 equals the custom data's length of 3.
        assertEquals(listOf<Short>(1, 3), listOf(le.getShort(70), le.getShort(72)))

        val (back, custom) = deserializeResult(bytes)
        assertEquals(127 / 255f, back.blendshapes["browOuterUp_L"])
        assertEquals(1f, back.blendshapes["jawOpen"])
        // All 42 blendshape slots come back, including those the result did not set.
        assertEquals(42, back.blendshapes.size)
        assertEquals(listOf(0.25f, 0.7f, 0.3f), listOf(back.normalizedImagePosition.x, back.normalizedImagePosition.y, back.normalizedImageScale))
        assertEquals(listOf(0.1f, 0.2f, 0.3f, 0.9f), with(back.rotationQuaternion) { listOf(x, y, z, w) })
        assertArrayEquals(byteArrayOf(7, 8, 9), custom)
        // Serializing the decoded result again reproduces the same bytes.
        assertArrayEquals(bytes, back.serialize(custom))
    }

    @Test
    fun noCustomDataAndAnOldPayloadComeBackWithoutIt() {
        val bytes = result(emptyMap()).serialize()
        assertEquals(74, bytes.size)
        assertNull(deserializeResult(bytes).second)
        // A payload cut to 70 bytes, without the two trailing shorts, still decodes, with no
        // custom data.
        assertNull(deserializeResult(bytes.copyOf(70)).second)
    }
}
