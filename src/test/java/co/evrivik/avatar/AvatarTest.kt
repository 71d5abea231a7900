package co.evrivik.avatar

import android.util.Log
import co.evrivik.functional.Try
import co.evrivik.io.ApplicationContext
import co.evrivik.io.LocalServer
import co.evrivik.io.await
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.PlatformRenderingSurface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** An avatar served by a loopback assets server: a model, a hat accessory with a texture, an animation. */
@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    private val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication()
    private val config = AvatarRendererConfig.create(app, 64, 48, OpenGLContext.create().getOrThrow()).getOrThrow()
    private val loader = AvatarLoader(config.device, server.url, ApplicationContext(app))
    private val matrix = TEST_AVATAR_MATRIX

    init {
        server.serveTestAvatar()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun loadsAnAvatarMatrixFromTheServer() {
        val loaded = loader.loadAvatarMatrix(matrix).await().getOrThrow()
        assertEquals("models/head", loaded.avatarModel.modelPath)
        assertEquals("head", loaded.headNode.boneName)
        assertEquals("jaw", loaded.rootBone.boneName)
        assertEquals("#FF0000", loaded.accessories.single().parts.single().materials!!.single().color)
        assertEquals(1f, loaded.accessories.single().parts.single().blendshapes!!["smile"])
        assertEquals(setOf("accessories/hat"), loaded.models.keys)
        assertEquals(setOf("textures/hat.png"), loaded.textures.keys)
        assertEquals("wave", loaded.animations.single().name)

        assertTrue(loader.loadAvatarMatrix(matrix.replace("wave", "gone")).await() is Try.Error)
        server.files["accessories/broken.json"] = "{\"name\":".toByteArray()
        assertTrue(loader.loadAvatarMatrix(matrix.replace("hat", "broken")).await() is Try.Error)
        assertTrue(loader.loadAvatarMatrix("{\"name\":\"no model\"}").await() is Try.Error)
    }

    @Test
    fun drawsTheLoadedAvatarThroughTheDevice() {
        val renderer = createAvatarRenderer(config).getOrThrow()
        val loaded = loader.loadAvatarMatrix(matrix).await().getOrThrow()
        ShadowLog.clear()
        renderer.reloadAvatarMatrix(loaded).getOrThrow()
        renderer.draw(PlatformRenderingSurface(64, 48))
        assertEquals(listOf<String>(), ShadowLog.getLogs().filter { it.type >= Log.WARN }.map { it.msg })
    }
}

/** An avatar matrix naming the test avatar that [serveTestAvatar] serves. */
const val TEST_AVATAR_MATRIX = """{"modelName":"head_test","accessoryItems":[{"name":"hat","properties":{"color":"#FF0000"}}],
        "animations":[{"name":"wave"}]}"""

/** Serves the test avatar: a model, a hat accessory with a texture, an animation, their .flat3d files. */
fun LocalServer.serveTestAvatar() {
    val flat3d = LocalServer::class.java.getResourceAsStream("/head.flat3d")!!.readBytes()
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }
    files.putAll(mapOf(
        "models/head_test.json" to """{"name":"head_test","modelPath":"models/head","headNodeName":"head","rootBoneName":"jaw",
            "containers":[{"name":"hat","type":"model","targetNodeName":"head"}]}""".toByteArray(),
        "accessories/hat.json" to """{"name":"hat","parts":[{"container":"hat","type":"model","modelName":"accessories/hat",
            "materials":[{"color":"${'$'}color #FFFFFF","diffuseTexture":"textures/hat.png","roughness":0.5}],
            "blendshapes":{"smile":1}}]}""".toByteArray(),
        "animations/wave.json" to """{"name":"wave","targetContainer":"hat","type":"model","path":"animations/wave"}""".toByteArray(),
        "models/head.flat3d" to flat3d, "accessories/hat.flat3d" to flat3d, "animations/wave.flat3d" to flat3d,
        "textures/hat.png" to png.toByteArray()))
}
