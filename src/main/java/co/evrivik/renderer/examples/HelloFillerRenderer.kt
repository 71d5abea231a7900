/*
 * Renders each frame as three chained render passes, all rebuilt on every draw call. The first
 * pass fills an offscreen framebuffer from constant colours and the three textures. The second
 * samples that framebuffer's "testThree" and "testDepth" attachments into a second framebuffer.
 * The third fills a FramebufferSurface from the second framebuffer's "three" attachment. The
 * passes depend on each other by attachment name, so their order in the list matters.
 */
package co.evrivik.renderer.examples

import co.evrivik.io.FileSystem
import co.evrivik.math.Col
import co.evrivik.renderer.DepthFormat
import co.evrivik.renderer.Device
import co.evrivik.renderer.FramebufferConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.FramebufferTextureConfig
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.SamplerFilter
import co.evrivik.renderer.Texture
import co.evrivik.renderer.utils.FillFactory
import co.evrivik.system.FPS
import co.evrivik.system.Timer

class HelloFillerRenderer(private val device: Device, private val texture1: Texture, private val texture2: Texture, private val texture3: Texture, private val fileSystem: FileSystem) {
    /**
     * Per-frame state handed to device.render, holding the elapsed time read from the timer.
     */
    private class State(val time: Double)

    private val timer = Timer.start()
    private val fps = FPS(2.0)
    
    fun draw(surface: PlatformRenderingSurface) {
        /**
         * A new sampler with nearest filtering and no mipmap filter is created on every call and
         * shared by all passes; failure throws out of draw.
         */
        val sampler = device.createSampler(SamplerConfig(magFilter = SamplerFilter.Nearest, minFilter = SamplerFilter.Nearest, mipmapFilter = null)).getOrThrow()        
        val state = State(timer.tick().elapsed)

        device.render(state, listOf(
                run {
                    // Each pass builds its own FillFactory, and a failure here throws out of draw.
                    val fillFactory = FillFactory.create(device).getOrThrow()
                    // The attachment names declared in this config are what the next pass reads
                    // back: testThree as a colour fill and testDepth as the separate second
                    // argument.
                    RenderPass(
                            fillFactory.create(
                                    listOf(
                                            null,
                                            FillFactory.Fill.ByValue(Col(.1, .5, 1.0, 0.0)),
                                            FillFactory.Fill.ByTexture(texture2, sampler),
                                            FillFactory.Fill.ByTexture(texture3, sampler, FillFactory.FillMode.Shrink, Col(.1, .5, 1.0, 0.0))),
                                    FillFactory.Fill.ByTexture(texture1, sampler, FillFactory.FillMode.Shrink, 1f),
                                    surface.width, surface.height
                            ), FramebufferConfig(
                            surface.width, surface.height,
                            listOf(
                                    FramebufferTextureConfig("testOne", PixelFormat.RGBAByte),
                                    FramebufferTextureConfig("testTwo", PixelFormat.RGBAHalf),
                                    FramebufferTextureConfig("testThree", PixelFormat.RGBAHalf)),
                            "testDepth", DepthFormat.Depth32)
                    )
                },
                run {
                    val fillFactory = FillFactory.create(device).getOrThrow()
                    // Reads "testThree" twice: once through ByFramebufferExt at half the surface
                    // width with Shrink, and once directly. It also reads the first pass's depth
                    // with the value 0f. Its own "three" attachment uses RGBAFloat and feeds the
                    // last pass.
                    RenderPass(
                            fillFactory.create(
                                    listOf(
                                            FillFactory.Fill.ByValue(Col(.1, .5, 1.0, 0.0)),
                                            FillFactory.Fill.ByTexture(texture3),
                                            FillFactory.Fill.ByFramebufferExt("testThree", sampler, surface.width / 2, surface.height, FillFactory.FillMode.Shrink, Col(.5, 0.0, 0.0, 0.0)),
                                            FillFactory.Fill.ByFramebuffer("testThree", sampler),
                                            null),
                                    FillFactory.Fill.ByFramebufferExt("testDepth", sampler, surface.width / 2, surface.height, FillFactory.FillMode.Shrink, 0f),
                                    surface.width, surface.height
                            ), FramebufferConfig(
                            surface.width, surface.height,
                            listOf(
                                    FramebufferTextureConfig("one", PixelFormat.RGBAByte),
                                    FramebufferTextureConfig("two", PixelFormat.RGBAHalf),
                                    FramebufferTextureConfig("three", PixelFormat.RGBAFloat)),
                            "depth", DepthFormat.Depth32)
                    )
                },
                run {
                    val fillFactory = FillFactory.create(device).getOrThrow()
                    // The last pass has a single fill and a null second argument, and it writes to
                    // FramebufferSurface(null) instead of an offscreen framebuffer config.
                    RenderPass(
                            fillFactory.create(
                                    listOf(
                                            FillFactory.Fill.ByFramebuffer("three", sampler)),
                                    null,
                                    surface.width, surface.height
                            ), FramebufferSurface(null)
                    )
                }
        ), surface).getOrThrow()

        /**
         * Prints the frame rate from the FPS tick block; since the render call above throws on
         * failure, a failed frame never reaches this line.
         */
        fps.tick { println("FPS $it") }
    }
}
