/*
 * Pins down, with worked values, the avatar rules that need no rendering: property chains, colour
 * parsing, JSON decoding with defaults, and capsule and bounding-box colliders. The cases include
 * the fallbacks for unset keys, bad colours and coinciding centres.
 */
package co.evrivik.avatar

import co.evrivik.avatar.data.Accessory
import co.evrivik.avatar.data.AccessoryItem
import co.evrivik.avatar.data.AvatarModel
import co.evrivik.avatar.data_ext.convert
import co.evrivik.avatar.data_ext.load
import co.evrivik.math.Col
import co.evrivik.math.Vec3
import co.evrivik.model.Joint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AvatarRulesTest {
    @Test
    fun propertyChainsTakeTheFirstKeySetElseTheFallback() {
        val props = mapOf("b" to "#00FF00")
        // Words are tried left to right: $a is unset and $b is set, so $b's value wins before the
        // literal #FFFFFF is reached.
        assertEquals("#00FF00", evaluateProperties("\$a \$b #FFFFFF", props))
        assertEquals("#FFFFFF", evaluateProperties("\$a \$c #FFFFFF", props))
        assertEquals("", evaluateProperties("\$a", props))
        assertEquals("#123456", evaluateProperties("#123456", props))
    }

    @Test
    fun coloursParseFromHexOrAFloatElseTheDefault() {
        fun rgb(c: Col) = listOf(c.r, c.g, c.b)
        // Each hex pair becomes a channel over 255: FF gives 1, 00 gives 0 and 10 gives 16/255.
        assertEquals(listOf(1f, 0f, 16 / 255f), rgb(parseColor("#FF0010")))
        // A plain float sets only red, leaving green and blue at 0.
        assertEquals(listOf(0.5f, 0f, 0f), rgb(parseColor("0.5")))
        val grey = Col(0.5f, 0.5f, 0.5f)
        // Invalid hex digits and null both give the default that was passed in.
        assertEquals(grey, parseColor("#GG0000", grey))
        assertEquals(grey, parseColor(null, grey))
    }

    @Test
    fun dataDecodesWithDefaultsAndBlendshapesAsFloatsOrProperties() {
        val model = AvatarLoader.json.decodeFromString(AvatarModel.serializer(), """{"name":"m","modelPath":"p",
            "headNodeName":"h","rootBoneName":"r","containers":[{"name":"c","type":"model"}],"bonePhysics":{"b":{"hingeAxis":[0,1,0]}}}""")
        assertNull(model.containers.single().accessoryLimit)
        val physics = model.bonePhysics.getValue("b").convert(setOf())
        // An absent gravity decodes to 0.001, and a hingeAxis gives an enabled hinge joint.
        assertEquals(0.001f, physics.gravity)
        assertTrue(physics.joint is Joint.Hinge && physics.enabled)

        val accessory = AvatarLoader.json.decodeFromString(Accessory.serializer(), """{"name":"a","parts":[{"container":"c",
            "type":"blendshape","blendshapes":{"smile":1,"wide":"amount","open":"missing"}}]}""")
        val part = accessory.load(AccessoryItem("a", mapOf("amount" to "0.25"))).parts.single()
        // A number passes through unchanged, a string names an item property whose value is
        // parsed, and a missing property gives 0.
        assertEquals(mapOf("smile" to 1f, "wide" to 0.25f, "open" to 0f), part.blendshapes)
    }

    @Test
    fun collidersPushParticlesOutInOrOntoACapsule() {
        // a capsule of radius 1 from y 0 to y 4; particles have radius 0.1
        fun at(bound: ColliderBound, x: Float, y: Float) =
            fromBufferedLine(Vec3(0f, 0f, 0f), 1f, Vec3(0f, 4f, 0f), 1f, bound).collide(Vec3(x, y, 0f), 0.1f)
        fun assertAt(x: Float, y: Float, p: Vec3) = assertTrue("$p", (p - Vec3(x, y, 0f)).length() < 1e-5f)
        // OUT pushes a particle that is inside out to the surface plus its radius, 1 + 0.1 = 1.1.
        // It leaves a particle already outside alone. At y -0.5 the end cap pushes the particle
        // down to -1.1.
        assertAt(1.1f, 2f, at(ColliderBound.OUT, 0.5f, 2f))
        assertAt(3f, 2f, at(ColliderBound.OUT, 3f, 2f))
        assertAt(0f, -1.1f, at(ColliderBound.OUT, 0f, -0.5f))
        // IN pulls a particle back within the surface minus its radius: x 3 becomes 0.9, and y 6,
        // past the cap at 4, becomes 4.9. A particle at x 0.5 stays where it is.
        assertAt(0.9f, 2f, at(ColliderBound.IN, 3f, 2f))
        assertAt(0.5f, 2f, at(ColliderBound.IN, 0.5f, 2f))
        assertAt(0f, 4.9f, at(ColliderBound.IN, 0f, 6f))
        // SURFACE puts the particle on the surface itself, ignoring its radius; NONE leaves it
        // where it is.
        assertAt(1f, 2f, at(ColliderBound.SURFACE, 3f, 2f))
        assertAt(0f, 5f, at(ColliderBound.SURFACE, 0f, 4.5f))
        assertAt(0.5f, 2f, at(ColliderBound.NONE, 0.5f, 2f))
        // centers that coincide: a particle at the center has no direction to be pushed along, so it stays
        assertAt(0f, 0f, fromBufferedLine(Vec3.zero, 1f, Vec3.zero, 1f).collide(Vec3.zero, 0.1f))
    }

    @Test
    fun boundingBoxCollidersFitInsideTheBox() {
        // the shorter side 2 gives radius 1, so the centers sit 1 inside the ends of the longest side 10
        assertArrayEquals(floatArrayOf(0f, 4f, 0f), fromBoundingBox(Vec3.zero, Vec3(2f, 10f, 4f)).center1.floatArray(), 0f)
        // center1 sits on the positive side of the long axis and center2 on the negative side, as
        // the y, x and z cases show.
        assertArrayEquals(floatArrayOf(-4f, 0f, 0f), fromBoundingBox(Vec3.zero, Vec3(10f, 2f, 4f)).center2.floatArray(), 0f)
        assertArrayEquals(floatArrayOf(0f, 0f, 4f), fromBoundingBox(Vec3.zero, Vec3(4f, 2f, 10f)).center1.floatArray(), 0f)
    }
}
