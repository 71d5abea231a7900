package co.evrivik.avatar

import co.evrivik.avatar.data.Accessory
import co.evrivik.avatar.data.AccessoryItem
import co.evrivik.avatar.data.AvatarModel
import co.evrivik.avatar.data_ext.convert
import co.evrivik.avatar.data_ext.load
import co.evrivik.math.Col
import co.evrivik.model.Joint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AvatarRulesTest {
    @Test
    fun propertyChainsTakeTheFirstKeySetElseTheFallback() {
        val props = mapOf("b" to "#00FF00")
        assertEquals("#00FF00", evaluateProperties("\$a \$b #FFFFFF", props))
        assertEquals("#FFFFFF", evaluateProperties("\$a \$c #FFFFFF", props))
        assertEquals("", evaluateProperties("\$a", props))
        assertEquals("#123456", evaluateProperties("#123456", props))
    }

    @Test
    fun coloursParseFromHexOrAFloatElseTheDefault() {
        fun rgb(c: Col) = listOf(c.r, c.g, c.b)
        assertEquals(listOf(1f, 0f, 16 / 255f), rgb(parseColor("#FF0010")))
        assertEquals(listOf(0.5f, 0f, 0f), rgb(parseColor("0.5")))
        val grey = Col(0.5f, 0.5f, 0.5f)
        assertEquals(grey, parseColor("#GG0000", grey))
        assertEquals(grey, parseColor(null, grey))
    }

    @Test
    fun dataDecodesWithDefaultsAndBlendshapesAsFloatsOrProperties() {
        val model = AvatarLoader.json.decodeFromString(AvatarModel.serializer(), """{"name":"m","modelPath":"p",
            "headNodeName":"h","rootBoneName":"r","containers":[{"name":"c","type":"model"}],"bonePhysics":{"b":{"hingeAxis":[0,1,0]}}}""")
        assertNull(model.containers.single().accessoryLimit)
        val physics = model.bonePhysics.getValue("b").convert(setOf())
        assertEquals(0.001f, physics.gravity)
        assertTrue(physics.joint is Joint.Hinge && physics.enabled)

        val accessory = AvatarLoader.json.decodeFromString(Accessory.serializer(), """{"name":"a","parts":[{"container":"c",
            "type":"blendshape","blendshapes":{"smile":1,"wide":"amount","open":"missing"}}]}""")
        val part = accessory.load(AccessoryItem("a", mapOf("amount" to "0.25"))).parts.single()
        assertEquals(mapOf("smile" to 1f, "wide" to 0.25f, "open" to 0f), part.blendshapes)
    }
}
