/*
 * Exercises avatar loading and rendering end to end under Robolectric, against a LocalServer
 * stocked by serveTestAvatar. The loader resolves the matrix into a model, an accessory, a texture
 * and an animation, and rejects broken inputs. The renderer draws without warnings, applies
 * setters on the next frame and smooths pose changes. It also swings the strand onto the collider
 * and swaps avatar shader programs when a file on a development server changes. Renderer internals
 * are looked up by name with field.
 */
package co.evrivik.avatar

import android.util.Log
import co.evrivik.async.AtomicReference
import co.evrivik.avatar.rendering.HeadRenderer
import co.evrivik.functional.Try
import co.evrivik.io.ApplicationContext
import co.evrivik.io.LocalServer
import co.evrivik.io.ResourceFileSystem
import co.evrivik.io.await
import co.evrivik.math.Col
import co.evrivik.math.Mat4
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.math.perspRH
import co.evrivik.model.SceneAnimator
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.tracker.field
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** An avatar served by a loopback assets server: a model, a hat accessory with a texture, an animation. */
@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    private val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built afresh for each test, because JUnit makes a new instance per test method. getOrThrow
     * fails the test if creating the GL context or the config fails.
     */
    private val config = AvatarRendererConfig.create(app, 64, 48, OpenGLContext.create().getOrThrow()).getOrThrow()
    private val loader = AvatarLoader(config.device, server.url, ApplicationContext(app))
    private val matrix = TEST_AVATAR_MATRIX

    init {
        // The files are in place before any test runs, and stop in @After shuts the server down.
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
        // The hat's colour chain "$color #FFFFFF" resolves to #FF0000 through the matrix's color
        // property.
        assertEquals("#FF0000", loaded.accessories.single().parts.single().materials!!.single().color)
        assertEquals(1f, loaded.accessories.single().parts.single().blendshapes!!["smile"])
        assertEquals(setOf("accessories/hat"), loaded.models.keys)
        // Model keys drop the file extension, while texture keys keep it.
        assertEquals(setOf("textures/hat.png"), loaded.textures.keys)
        assertEquals("wave", loaded.animations.single().name)

        // An unknown animation, malformed accessory JSON or a matrix with no model each comes back
        // as Try.Error rather than an exception.
        assertTrue(loader.loadAvatarMatrix(matrix.replace("wave", "gone")).await() is Try.Error)
        server.files["accessories/broken.json"] = "{\"name\":".toByteArray()
        assertTrue(loader.loadAvatarMatrix(matrix.replace("hat", "broken")).await() is Try.Error)
        assertTrue(loader.loadAvatarMatrix("{\"name\":\"no model\"}").await() is Try.Error)
    }

    @Test
    fun drawsTheLoadedAvatarThroughTheDevice() {
        val renderer = createAvatarRenderer(config).getOrThrow()
        val loaded = loader.loadAvatarMatrix(matrix).await().getOrThrow()
        // Cleared after loading, so only warnings raised by reload and the first draw fail the
        // check.
        ShadowLog.clear()
        renderer.reloadAvatarMatrix(loaded).getOrThrow()
        renderer.draw(PlatformRenderingSurface(64, 48))
        assertEquals(listOf<String>(), ShadowLog.getLogs().filter { it.type >= Log.WARN }.map { it.msg })
    }

    private val PersistentAvatarRenderer.head get() = field<HeadRenderer>("headRenderer")

    /** A renderer with the avatar loaded, and its state after each next frame. */
    private fun loaded() = createAvatarRenderer(config).getOrThrow()
        .apply { reloadAvatarMatrix(loader.loadAvatarMatrix(matrix).await().getOrThrow()).getOrThrow() }
    private fun AvatarRenderer.frame(): PersistentAvatarRenderer {
        draw(PlatformRenderingSurface(64, 48))
        // After draw, the frame's state is read back from the renderer's AtomicReference.
        return field<AtomicReference<PersistentAvatarRenderer>>("renderer").get()
    }

    @Test
    fun settersChangeTheNextFrame() {
        val renderer = loaded()
        renderer.setAvatarPosition(Vec3(0f, 0f, 0.1f), Quaternion(), Vec3(2f, 2f, 2f))
        renderer.setLiveBlendshapes(mapOf("jawOpen" to 0.5f))
        renderer.startAnimation("wave")
        renderer.updateView(48, 48)
        renderer.setBackgroundColor(Col(0f, 0f, 1f))
        val state = renderer.frame()
        // head: 1 up, scaled by 2, moved by the position, under centerScale (0, -0.05, 0) and the camera at z 0.5
        assertTrue((state.head.state.modelView.compute("Avatar Root/head:head")!!.w.xyz - Vec3(0f, 1.95f, -0.4f)).length() < 1e-5f)
        assertEquals(0.5f, state.head.state.blendshapes["jawOpen"])
        // smile comes from the hat's own blendshapes and sits alongside the live jawOpen.
        assertEquals(1f, state.head.state.blendshapes["smile"])
        // The square 48x48 view gives the aspect of 1.0 expected here.
        assertEquals(Mat4.perspRH(Math.PI / 4, 1.0, 0.01, 100.0).elements.toList(), state.head.state.projection.elements.toList())
        // The background colour becomes the first renderable's clear colour, with alpha 1.
        assertEquals(listOf(0f, 0f, 1f, 1f), state.head.renderPasses.first().renderables.first().pipelineConfig.clearColors!!.single()!!.toList())
        assertTrue("wave" !in state.head.state.hiddenModels)
        // While wave plays, its bones appear under the wave: prefix; stopping all animations
        // removes them and hides its model.
        assertTrue(state.field<SceneAnimator>("sceneAnimator").bones.keys.any { "wave:jaw" in it })

        renderer.stopAllAnimations()
        val stopped = renderer.frame()
        assertTrue("wave" in stopped.head.state.hiddenModels)
        assertTrue(stopped.field<SceneAnimator>("sceneAnimator").bones.keys.none { "wave:" in it })
    }

    @Test
    fun smoothingKeepsTheSameShareOfTheOldPositionAndRotation() {
        // Works on the PersistentAvatarRenderer value directly, without drawing; a smoothing of 0
        // first sets the pose at the origin.
        val start = createAvatarRenderer(config).getOrThrow().field<AtomicReference<PersistentAvatarRenderer>>("renderer").get()
            .setAvatarPosition(Vec3.zero, Quaternion(), Vec3.one, 0f)
        // smoothing 0.75 keeps three quarters of the old pose: a quarter of the way to x 4 and to a turn of 1 about x
        val state = start.setAvatarPosition(Vec3(4f, 0f, 0f), Quaternion.fromEuler(1f, 0f, 0f), Vec3.one, 0.75f)
        assertEquals(1f, state.field<Vec3>("currentPosition").x, 1e-6f)
        assertEquals(0.25f, state.field<Quaternion>("currentRotation").toEuler().x, 1e-5f)
    }

    @Test
    fun physicsSwingsTheStrandDownOntoTheCollider() {
        val renderer = loaded()
        // Twenty frames let the strand settle; only the last frame's model-view is examined.
        val modelView = List(20) { renderer.frame().head.state.modelView }.last()
        // strand: 0.1 along x from the head at rest; gravity 0.01 a frame; a capsule of radius 0.05 around (0, -0.1, z)
        val tip = modelView.compute("Avatar Root/head:strand")!!.w.xyz - modelView.compute("Avatar Root/head:head")!!.w.xyz
        // The strand keeps its rest length of 0.1 however it swings.
        assertEquals(0.1f, tip.length(), 1e-4f)
        // Hanging below y -0.03 shows that gravity acted; staying at least 0.05 from (0, -0.1, 0)
        // shows that the collider held it off.
        assertTrue("$tip", tip.y < -0.03f && (tip - Vec3(0f, -0.1f, 0f)).length() >= 0.05f)
    }

    @Test
    fun aShaderEditOnTheDevelopmentServerSwapsTheAvatarPrograms() {
        // The development server: the project root on port 8000, as a static HTTP server serves it
        val devServer = LocalServer(8000)
        try {
            devServer.files[""] = ByteArray(0)
            File("src/main/assets").walk().filter { it.isFile }.forEach {
                devServer.files[it.invariantSeparatorsPath] = it.readBytes()
                // Each file is served with its modification time; the edit below bumps the
                // shader's time by 10000 ms.
                devServer.dates[it.invariantSeparatorsPath] = it.lastModified()
            }
            // A JVM-wide system property, set before the hot-swap renderer is created.
            System.setProperty("evrivik.developmentServers", "127.0.0.1")
            val renderer = AvatarRendererShaderHotSwap.create(ResourceFileSystem(ApplicationContext(app)), config.device, 64, 48).getOrThrow()
            renderer.reloadAvatarMatrix(loader.loadAvatarMatrix(matrix).await().getOrThrow()).getOrThrow()
            // Draws a frame and splits the head's programs at backgroundRenderableCount into
            // background and avatar lists.
            val programs = {
                renderer.draw(PlatformRenderingSurface(64, 48))
                val head = renderer.field<AvatarRendererProduction>("renderer").field<AtomicReference<PersistentAvatarRenderer>>("renderer").get().head
                head.renderPasses.first().renderables.take(head.backgroundRenderableCount).map { it.program } to
                    head.renderPasses.flatMap { it.renderables }.drop(head.backgroundRenderableCount).map { it.program }
            }
            val (background, avatar) = programs()

            val shader = "src/main/assets/avatar/shaders/PBRish.frag"
            devServer.files[shader] = devServer.files[shader]!! + "\n// edited\n".toByteArray()
            devServer.dates[shader] = devServer.dates[shader]!! + 10000
            // Polls every 100 ms, up to 100 times, until every avatar program is a new instance.
            val newPrograms = generateSequence { Thread.sleep(100); programs() }.take(100)
                .firstOrNull { (_, new) -> avatar.indices.none { avatar[it] === new[it] } }
            assertTrue(avatar.isNotEmpty() && newPrograms != null)
            // The background programs must be unchanged, so the edit swapped only the avatar
            // programs.
            assertEquals(background, newPrograms!!.first)
            assertTrue(background.isNotEmpty())
        } finally {
            devServer.stop()
        }
    }
}

/** An avatar matrix naming the test avatar that [serveTestAvatar] serves. */
const val TEST_AVATAR_MATRIX = """{"modelName":"head_test","accessoryItems":[{"name":"hat","properties":{"color":"#FF0000"}}],
        "animations":[{"name":"wave"}]}"""

/** Serves the test avatar: a model, a hat accessory with a texture, an animation, their .flat3d files. */
fun LocalServer.serveTestAvatar() {
    // All three .flat3d paths serve the same head.flat3d test resource; the !! throws if that
    // resource is absent.
    val flat3d = LocalServer::class.java.getResourceAsStream("/head.flat3d")!!.readBytes()
    // A blank 2x2 ARGB PNG, encoded in memory, for the hat texture.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }
    // The head model gives the strand a gravity of 0.01. It also places two head-bone collider
    // spheres of radius 0.05 at z -0.05 and 0.05, forming the capsule the physics test expects.
    files.putAll(mapOf(
        "models/head_test.json" to """{"name":"head_test","modelPath":"models/head","headNodeName":"head","rootBoneName":"jaw",
            "containers":[{"name":"hat","type":"model","targetNodeName":"head"}],"bonePhysics":{"strand":{"gravity":0.01}},
            "collider":{"spheres":[{"sphere":[0,-0.1,-0.05,0.05],"bone":"head"},{"sphere":[0,-0.1,0.05,0.05],"bone":"head"}],"indices":[0,1]}}""".toByteArray(),
        "accessories/hat.json" to """{"name":"hat","parts":[{"container":"hat","type":"model","modelName":"accessories/hat",
            "materials":[{"color":"${'$'}color #FFFFFF","diffuseTexture":"textures/hat.png","roughness":0.5}],
            "blendshapes":{"smile":1}}]}""".toByteArray(),
        "animations/wave.json" to """{"name":"wave","targetContainer":"hat","type":"model","path":"animations/wave"}""".toByteArray(),
        "models/head.flat3d" to flat3d, "accessories/hat.flat3d" to flat3d, "animations/wave.flat3d" to flat3d,
        "textures/hat.png" to png.toByteArray()))
}
