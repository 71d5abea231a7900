/*
 * Exercises the renderer Device end to end under Robolectric: geometries, textures, samplers and
 * uniform buffers are created from it, wrapped in Renderables and RenderPasses, and run through
 * render, renderTextures and renderFramebuffer. A pass reaches the output of an earlier pass by
 * texture name through TextureBind.FramebufferRef, so the order of passes matters. Failures come
 * back as Try.Error with fixed messages. A GLES20 shadow counts drawn vertices, and the last test
 * follows a mutable framebuffer across repeated updates.
 */
package co.evrivik.renderer

import android.opengl.GLES20
import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.image.PixelComponents
import co.evrivik.renderer.utils.uniformData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * JUnit builds a new DeviceTest for every test method, so each test gets its own OpenGLContext
     * and device, and the program and target below belong to that device.
     */
    private val device = createDevice(DeviceConfig(4, OpenGLContext.create().getOrThrow())).getOrThrow()
    /**
     * The shader provider is Map.getValue, so a program name with no entries fails with
     * NoSuchElementException, which the first test expects for "missing".
     */
    private val shaders = mapOf("pass.vert" to "in vec2 position; void main() {}", "pass.frag" to "void main() {}")
    private val program = device.createProgram("pass", shaders::getValue).getOrThrow()
    /**
     * Six floats read as two-component positions make three vertices, which is the count the
     * glDrawArrays check expects.
     */
    private val stream = VertexStream(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f), arrayOf(VertexAttribute("position", 2)))
    /**
     * The texture names color and depth are the keys that renderTextures returns for a pass ending
     * on this 8x4 target.
     */
    private val target = FramebufferConfig(8, 4, listOf(FramebufferTextureConfig("color", PixelFormat.RGBAByte)), "depth", DepthFormat.Depth16)

    private fun pass(node: Renderable.Node<Unit>, to: FramebufferSource) = RenderPass(Renderable(program, PipelineConfig(), node), to)

    @Test fun createsResourcesAndRendersPassesToASurfaceAndAFramebuffer() {
        val indexed = device.createGeometry(listOf(stream), intArrayOf(0, 1, 2)).getOrThrow()
        val plain = device.createGeometry(listOf(stream), null).getOrThrow()
        val texture = device.createTexture(Image.RawInt(2, 2, IntArray(4))).getOrThrow()
        val layers = device.createTexture(ImageList.RawFloat(2, 2, listOf(FloatArray(4), FloatArray(4)), PixelComponents.R)).getOrThrow()
        val cube = device.createTexture(ImageCube.RawInt(1, IntArray(1), IntArray(1), IntArray(1), IntArray(1), IntArray(1), IntArray(1))).getOrThrow()
        val sampler = device.createSampler(SamplerConfig(AddressMode.ClampToEdge)).getOrThrow()
        val buffer = device.createUniformBuffer(FloatArray(4)).getOrThrow()
        val toTarget = pass(Renderable.Node(
            listOf(TextureBind.TextureRef("tex", sampler, texture), TextureBind.TextureRef("layers", layers), TextureBind.TextureRef("cube", cube)),
            listOf(UniformBind.Data("scale", uniformData(2f)), UniformBind.Buffer("block", buffer)),
            listOf(indexed, plain)), target)
        // Sampling "color" through FramebufferRef reads what toTarget drew, so this pass must
        // follow toTarget in the list. Its output goes to the surface given to render.
        val toSurface = pass(Renderable.Node(listOf(TextureBind.FramebufferRef("src", "color")), null, listOf(plain)), FramebufferSurface(null))

        assertEquals(2, texture.width)
        assertEquals(Try.Value(Unit), device.render(Unit, listOf(toTarget, toSurface), PlatformRenderingSurface(8, 4)))
        val textures = device.renderTextures(Unit, listOf(toTarget)).getOrThrow()
        assertEquals(setOf("color", "depth"), textures.keys)
        assertEquals(8, textures.getValue("color").width)
        assertEquals(target, device.renderFramebuffer(Unit, listOf(toTarget)).getOrThrow().framebufferConfig)

        val missing = device.createProgram("missing", shaders::getValue)
        assertTrue((missing as Try.Error).error is NoSuchElementException)
    }

    @Test fun passesThatCannotBeRenderedComeBackAsErrors() {
        val plain = device.createGeometry(listOf(stream), null).getOrThrow()
        val toSurface = pass(Renderable.Node(geometries = listOf(plain)), FramebufferSurface(null))
        val sampleUnknown = pass(Renderable.Node(listOf(TextureBind.FramebufferRef("src", "nothing"))), target)

        fun message(result: Try<*>) = (result as Try.Error).error.message
        // The messages are compared word for word, so rewording them in the device code breaks
        // these checks.
        assertEquals("Framebuffer source is FramebufferSurface but no surface is given", message(device.render(Unit, listOf(toSurface))))
        assertEquals("Framebuffer source of the last pass must be a FramebufferConfig", message(device.renderTextures(Unit, listOf(toSurface))))
        assertEquals("Framebuffer texture nothing does not exist", message(device.renderFramebuffer(Unit, listOf(sampleUnknown))))
    }

    /** Robolectric's GLES with the vertex count of each glDrawArrays kept. */
    @Implements(GLES20::class)
    class DrawnVertices : ShadowGLES20() {
        companion object {
            val counts = CopyOnWriteArrayList<Int>()
            @JvmStatic @Implementation fun glDrawArrays(mode: Int, first: Int, count: Int) { counts += count }
        }
    }

    @Test @Config(shadows = [DrawnVertices::class]) fun aGeometryWithoutIndicesDrawsEachVertexOnce() {
        val plain = device.createGeometry(listOf(stream), null).getOrThrow()
        device.renderTextures(Unit, listOf(pass(Renderable.Node(geometries = listOf(plain)), target))).getOrThrow()
        // Only the unindexed geometry is drawn, and it has three vertices, so exactly one
        // glDrawArrays with count 3 is recorded.
        assertEquals(listOf(3), DrawnVertices.counts)
    }

    @Test fun updatesOfAMutableFramebufferAlternateBetweenTwoFramebuffersThroughTheCache() {
        val plain = device.createGeometry(listOf(stream), null).getOrThrow()
        val mutable = device.renderFramebuffer(Unit, listOf(pass(Renderable.Node(geometries = listOf(plain)), target))).getOrThrow()
        // The update pass reads the mutable framebuffer's own color as "previous" and writes back
        // into it through FramebufferUpdate.
        val update = pass(Renderable.Node(listOf(TextureBind.FramebufferRef("previous", "color")), null, listOf(plain)), FramebufferUpdate(mutable))
        val first = mutable.framebuffer

        device.render(Unit, listOf(update), listOf(mutable)).getOrThrow()
        val second = mutable.framebuffer
        device.render(Unit, listOf(update), listOf(mutable)).getOrThrow()

        assertNotSame(first, second)
        // The update reads the current framebuffer, so its output goes to a second one, which then
        // becomes current. The next update swaps back, and assertSame shows that the first
        // framebuffer came back from the cache rather than being rebuilt.
        assertSame(first, mutable.framebuffer)
    }
}
