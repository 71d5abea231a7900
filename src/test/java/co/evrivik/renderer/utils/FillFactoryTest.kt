/*
 * Builds fill renderables with FillFactory for three color targets plus depth and checks how they
 * split into renderables. It then renders them after a pass that draws the built-in cube and quad
 * geometries into a framebuffer the fills read from. Value fills become clear colors, and image
 * and framebuffer fills become sampled textures named by target index. A Shrink fill gets its own
 * renderable and viewport.
 */
package co.evrivik.renderer.utils

import co.evrivik.image.Image
import co.evrivik.math.Col
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.FramebufferConfig
import co.evrivik.renderer.FramebufferTextureConfig
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.Viewport
import co.evrivik.renderer.createDevice
import co.evrivik.renderer.geometry.Cube
import co.evrivik.renderer.geometry.Quad
import co.evrivik.renderer.utils.FillFactory.Fill
import co.evrivik.renderer.utils.FillFactory.FillMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FillFactoryTest {
    private val device = createDevice(DeviceConfig(4, OpenGLContext.create().getOrThrow())).getOrThrow()

    /**
     * Every target is 4 pixels high, with RGBA byte textures under the given names and no depth.
     */
    private fun target(width: Int, vararg names: String) =
        FramebufferConfig(width, 4, names.map { FramebufferTextureConfig(it, PixelFormat.RGBAByte) }, null, null)

    @Test fun fillsColorTargetsFromAValueAnImageAndAFramebufferDrawnWithQuadAndCube() {
        val fills = FillFactory.create(device).getOrThrow().create(
            listOf<Fill<Col>>(Fill.ByValue(Col(1f, 0f, 0f)), Fill.ByImage(Image.RawInt(2, 1, IntArray(2)), FillMode.Zoom),
                Fill.ByFramebufferExt("src", 4, 4, FillMode.Shrink)),
            Fill.ByValue(1f), 8, 4).toList()

        val (main, shrink) = fills
        assertEquals(2, fills.size)
        assertEquals(Viewport(0, 0, 8, 4), main.pipelineConfig.viewport)
        // Target 0's value Col(1, 0, 0) becomes a clear color with alpha 1. Targets 1 and 2 get no
        // clear color because they are filled by drawing.
        assertEquals(listOf(listOf(1f, 0f, 0f, 1f), null, null), main.pipelineConfig.clearColors!!.map { it?.toList() })
        assertEquals(1f, main.pipelineConfig.clearZ)
        // Only the Zoom image fill for target 1 is drawn in the main renderable, as texColor1.
        assertEquals(listOf("texColor1"), main.nodes.single().textures!!.map { it.name })
        // The Shrink fill reads a 4x4 framebuffer, so its renderable has a 4x4 viewport at the
        // origin instead of the full 8x4.
        assertEquals(Viewport(0, 0, 4, 4), shrink.pipelineConfig.viewport)
        assertEquals(listOf("texColor2"), shrink.nodes.single().textures!!.map { it.name })

        val shapes = listOf(Cube.packed(device), Cube.streams(device, normalName = null), Quad.packed(device)).map { it.getOrThrow() }
        val program = device.createProgram("shape") { "void main() {}" }.getOrThrow()
        val source = RenderPass(Renderable(program, PipelineConfig(), Renderable.Node<Any>(geometries = shapes)), target(4, "src"))
        // The target 2 fill samples "src", which the first pass draws, so the source pass must
        // come first. The three fill targets come back under the names a, b and c.
        val filled = device.renderTextures(Unit, listOf(source, RenderPass(fills, target(8, "a", "b", "c")))).getOrThrow()
        assertEquals(setOf("a", "b", "c"), filled.keys)
    }
}
