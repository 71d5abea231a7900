/*
 * Builds a texture demo. The main constructor creates samplers, a shared quad, textures from
 * in-code arrays and image files, and three shader programs. It renders a small palette texture
 * once offscreen, then draws that texture into a 512x512 mutable framebuffer. It stores two render
 * passes: one redraws the mutable framebuffer by sampling its own "rendered" texture, and the
 * other draws three renderables of quads. draw is called per frame with the elapsed time.
 * updatePrograms returns a new instance that shares the device, framebuffer, timer and FPS counter
 * but uses swapped programs.
 */
package co.evrivik.renderer.examples

import co.evrivik.image.Image
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.image.PixelComponents
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.io.subSystem
import co.evrivik.math.Col
import co.evrivik.math.flatten
import co.evrivik.math.minus
import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Device
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.FramebufferConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.FramebufferTextureConfig
import co.evrivik.renderer.FramebufferUpdate
import co.evrivik.renderer.MutableFramebuffer
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.Program
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.SamplerFilter
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.UniformDimension
import co.evrivik.renderer.createDevice
import co.evrivik.renderer.geometry.Quad
import co.evrivik.renderer.utils.ProgramConfig
import co.evrivik.renderer.utils.ProgramLibrary
import co.evrivik.renderer.utils.ProgramLibraryCached
import co.evrivik.renderer.utils.SHADER_LIB_PATH
import co.evrivik.renderer.utils.ShaderDefine
import co.evrivik.renderer.utils.readImageCube
import co.evrivik.renderer.utils.readImageList
import co.evrivik.system.FPS
import co.evrivik.system.Timer

// A more complex example that uses textures
class HelloTextures {

    private val device: Device
    private val timer: Timer
    private val fps: FPS
    /**
     * Created once in the main constructor. renderBase writes to it through FramebufferUpdate, and
     * renderBase and the first node of renderable0 also read its "rendered" texture. It is handed
     * to device.render on every draw.
     */
    private val mutableFramebuffer: MutableFramebuffer
    /**
     * Holds exactly two passes: renderBase, which targets mutableFramebuffer, followed by the pass
     * holding renderable0, renderable1 and renderable2.
     */
    private val renderPasses: List<RenderPass<Float>>

    /**
     * Public entry point: creates the device and throws if creation fails, so no instance exists
     * without a working device.
     */
    constructor(resourceFs: FileSystem, deviceConfig: DeviceConfig) : this(
        createDevice(deviceConfig).getOrThrow(),
        resourceFs
    )

    /**
     * Builds the program library rooted at the example's shader folder plus the shared
     * SHADER_LIB_PATH, then hands it to the main constructor.
     */
    private constructor(device: Device, resourceFs: FileSystem) : this(
        device,
        resourceFs,
        ProgramLibraryCached(
            device,
            resourceFs,
            Path("examples/helloTextures"),
            SHADER_LIB_PATH,
            3
        )
    )

    /**
     * Only used by updatePrograms: it takes already built passes and objects as they are and
     * creates no textures, samplers or framebuffers.
     */
    private constructor(
        device: Device,
        renderPasses: List<RenderPass<Float>>,
        mutableFramebuffer: MutableFramebuffer,
        timer: Timer,
        fps: FPS
    ) {
        this.device = device
        this.renderPasses = renderPasses
        this.mutableFramebuffer = mutableFramebuffer
        this.timer = timer
        this.fps = fps
    }

    /**
     * Every fallible call here ends in getOrThrow, so any failed texture, file read, program or
     * render aborts construction with an exception instead of leaving a half-built instance.
     */
    constructor(device: Device, resourceFs: FileSystem, programLibrary: ProgramLibrary) {
        this.device = device
        timer = Timer.start()
        fps = FPS(2.0)
        // The relative file names used by readImageList and readImageCube below resolve inside
        // this subsystem.
        val exampleFs = subSystem(resourceFs, Path("examples/helloTextures/"))

        // Shared objects ***************************

        val nearestSampler = device.createSampler(
            SamplerConfig(
                minFilter = SamplerFilter.Nearest,
                magFilter = SamplerFilter.Nearest
            )
        ).getOrThrow()

        // Paired with nearestSampler: most small textures use the nearest sampler so each texel
        // stays a hard-edged block, while file images and framebuffer reads use this default one.
        val defaultSampler = device.createSampler(
            SamplerConfig.default
        ).getOrThrow()

        // Wrapped in a list because Node.buffers takes a list; every node below reuses these same
        // quad streams.
        val quad = listOf(Quad.streams(device).getOrThrow())

        // Input texture data **********************
        val paletteBase = listOf(Col(0xFF), Col(0x00FF00), Col(0xFF0000))
        // Nine colors, which exactly fill a 3x3 image: the three base colors, their inverses (1.0
        // - it), and the base colors plus 0.5, clamped.
        val palette = paletteBase
            .plus(paletteBase.map { 1.0 - it })
            .plus(paletteBase.map { (it + 0.5).clamp() })
        // Each component c becomes c*0.5 + 0.3, so 1.0 maps to 0.8 and 0.0 maps to 0.3.
        val paletteMuted = palette.map { it * 0.5 + 0.3 }

        // When normalized() or rgb returns null, the elvis operator keeps the original color, so
        // the list always has nine entries.
        val paletteFigure = palette.map { it.xyz.normalized()?.rgb?.clamp() ?: it }

        // Textures
        val texPalette = device.createTexture(Image.RawInt(3, 3, palette.map { it.toInt() }.toIntArray())).getOrThrow()
        // Holds the same nine colors as texPalette but as float RGBA data: 9 texels times 4 floats
        // gives 36 floats.
        val texPalette2 = device.createTexture(Image.RawFloat(3, 3, palette.map { it.floatArray() }.flatten(), PixelComponents.RGBA), false).getOrThrow()
        // One float per texel, so 3x2 texels take exactly 6 values in the R channel.
        val texGrad = device.createTexture(Image.RawFloat(3, 2, floatArrayOf(0.0f, 0.25f, 0.75f, 1.0f, 0.25f, 0.75f), PixelComponents.R), false).getOrThrow()
        // Two channels (RG) per texel, so 3x2 texels need 12 floats, which are supplied as three
        // rows of four.
        val texGrad2 = device.createTexture(Image.RawFloat(3, 2, floatArrayOf(
            0.0f, 0.25f, 0.75f, 1.0f,
            0.25f, 0.75f, 1.0f, 0.25f,
            0.75f, 1.0f, 0.25f, 0.75f,
        ), PixelComponents.RG), false).getOrThrow()
        // One slice per file, in list order. renderable1 picks a slice through its "slice"
        // uniform, with values 0 to 2.
        val texSlices = device.createTexture(readImageList(exampleFs, listOf("cubeXpos.png","cubeYpos.jpg","cubeZpos.png")).getOrThrow()).getOrThrow()
        // Three 3x3 RGBA slices of 36 floats each, in the order palette, muted, figure. Each slice
        // must match the 3x3 size.
        val texSlices2 = device.createTexture(ImageList.RawFloat(3, 3, listOf(
            palette.map { it.floatArray() }.flatten(),
            paletteMuted.map { it.floatArray() }.flatten(),
            paletteFigure.map { it.floatArray() }.flatten(),
        ), PixelComponents.RGBA), false).getOrThrow()

        // Per-face gradients for the in-code cube map, each paired with its inverse
        val cubeGrad0 = List(4) { (palette[0] + it * 0.25).clamp() }
        // Four colors make one 2x2 face. With it = 0..3 the offsets are 0, 0.25, 0.5 and 0.75,
        // clamped, so a face steps from a base color toward brighter values.
        val cubeGrad1 = List(4) { (palette[1] + it * 0.25).clamp() }
        val cubeGrad2 = List(4) { (palette[2] + it * 0.25).clamp() }
        // The inverses supply the negative faces of texCubeFF, so each axis pairs a gradient with
        // its inverse.
        val cubeGradInv0 = cubeGrad0.map { 1.0 - it }
        val cubeGradInv1 = cubeGrad1.map { 1.0 - it }
        val cubeGradInv2 = cubeGrad2.map { 1.0 - it }

        // An example using readImageCube to do file IO to populate the image
        val texCube = device.createTexture(readImageCube(exampleFs,
            "cubeXpos.png", "cubeXneg.png",
            "cubeYpos.png", "cubeYneg.png",
            "cubeZpos.png", "cubeZneg.png").getOrThrow()
        ).getOrThrow()

        // An in-code example using ImageCube.RawFloat to manually populate the image data
        val texCubeFF = device.createTexture(ImageCube.RawFloat(2,
            cubeGrad0.map { it.floatArray() }.flatten(), cubeGradInv0.map { it.floatArray() }.flatten(),
            cubeGrad1.map { it.floatArray() }.flatten(), cubeGradInv1.map { it.floatArray() }.flatten(),
            cubeGrad2.map { it.floatArray() }.flatten(), cubeGradInv2.map { it.floatArray() }.flatten(),
            PixelComponents.RGBA), false).getOrThrow()

        // Uniforms **************************************

        val size1 = UniformBind.Data("size", UniformData(floatArrayOf(0.4f, 0.11f), UniformDimension.Vector2))
        // Three "size" uniforms that share a width of 0.4 and differ only in height. Each row
        // group of quads (renderable0, 1 and 2) reuses one of them.
        val size2 = UniformBind.Data("size", UniformData(floatArrayOf(0.4f, 0.15f), UniformDimension.Vector2))
        val size3 = UniformBind.Data("size", UniformData(floatArrayOf(0.4f, 0.22f), UniformDimension.Vector2))

        // Program selection *************************************

        val programSRender = programLibrary.getProgram(
            ProgramConfig(
                vertex = "quad",
                fragment = "texture",
                defines = listOf(ShaderDefine("SAMPLE_LOD", 0.5)),
            )).getOrThrow()

        // Unlike programSRender, which adds a SAMPLE_LOD define of 0.5, the array and cube
        // programs get no defines.
        val programSArrayRender = programLibrary.getProgram(
            ProgramConfig(
                vertex = "quad",
                fragment = "textureArray",
            )).getOrThrow()

        // Used only by renderable2, whose textures are cube maps.
        val programSCubeRender = programLibrary.getProgram(
            ProgramConfig(
                vertex = "quad",
                fragment = "textureCube",
            )).getOrThrow()

        // Pipeline Configs ***********************************************

        // Disable depth testing since we are drawing in 2d
        val pipelineDepthOff = DepthStencilConfig(compare = CompareFunc.Always, write = false)

        // The first renderable drawn in the surface pass uses this config. It clears color to
        // green and depth to 1.0, with depth testing turned off.
        val pipelineGreen = PipelineConfig(
            clearColor = listOf(0.0f, 0.7f, 0.0f, 1.0f),
            clearDepth = 1.0f,
            depthStencilConfig = pipelineDepthOff
        )

        // Sets no clearColor and keeps PipelineConfig's default for it, unlike pipelineGreen.
        // renderable1 and renderable2 use it.
        val pipelineTransparent = PipelineConfig(
            depthStencilConfig = pipelineDepthOff
        )

        // Render textures ************************************************

        // Explicit framebuffer config
        val framebufferPalette = FramebufferConfig(
            width = 10, height = 10, textures = listOf(FramebufferTextureConfig(
            id = "rendered",
            format = PixelFormat.RGBAByte,
            linearFilter = true
        )), null, null
        )

        // Clear colors for the offscreen renders: magenta for the 10x10 palette pass, and cyan for
        // the 512x512 framebuffer and for renderBase.
        val fullMagenta = PipelineConfig(clearColor = listOf(0.7f, 0.0f, 0.7f, 1.0f), depthStencilConfig = pipelineDepthOff)
        val fullCyan = PipelineConfig(clearColor = listOf(0.0f, 0.7f, 0.7f, 1.0f), depthStencilConfig = pipelineDepthOff)


        // Renders once at time 0 into the 10x10 framebufferPalette. The result map is keyed by
        // texture id, so "rendered" must match the FramebufferTextureConfig id above, or !!
        // throws.
        val texPaletteSingle = run {

            // Draws texPalette with the default sampler, using a size of 0.8 and no offset.
            val renderedNode = Renderable.Node(
                textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = defaultSampler, texture = texPalette)),
                uniformBinds = listOf(
                    UniformBind.Data("size", UniformData(floatArrayOf(0.8f, 0.8f), UniformDimension.Vector2)),
                    UniformBind.Data("offset", UniformData(floatArrayOf(0f, 0f), UniformDimension.Vector2))
                ),
                buffers = quad
            )

            val renderable = Renderable(
                programSRender,
                fullMagenta,
                renderedNode
            )

            // The rendered texture is kept and the framebuffer config is not reused, so later
            // passes sample this texture only through a TextureRef.
            device.renderTextures(0f,
                listOf(
                    RenderPass(
                        renderable,
                        framebufferPalette
                    )
                )
            ).getOrThrow()["rendered"]!!
        }

        // Renders the 10x10 texture at time 0 into a 512x512 "rendered" texture using nearest
        // sampling. The cast throws ClassCastException if the device returns a framebuffer that is
        // not mutable. renderBase and renderable0 then sample "rendered" by name through
        // FramebufferRef.
        mutableFramebuffer = device.renderFramebuffer(0f, listOf(
            RenderPass(
                Renderable(
                    programSRender,
                    fullCyan,
                    Renderable.Node(
                        textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = nearestSampler, texture = texPaletteSingle)),
                        uniformBinds = listOf(
                            UniformBind.Data("size", UniformData(floatArrayOf(0.95f, 0.95f), UniformDimension.Vector2)),
                            UniformBind.Data("offset", UniformData(floatArrayOf(0f, 0f), UniformDimension.Vector2))
                        ),
                        buffers = quad
                    )
                ),
                FramebufferConfig(
                    width = 512, height = 512, textures = listOf(FramebufferTextureConfig("rendered", PixelFormat.RGBAByte, true)), null, null
                ),
            )
        )).getOrThrow() as MutableFramebuffer


        // Render passes **********************************************

        val renderBase = RenderPass(
            Renderable(
                programSRender,
                fullCyan,
                Renderable.Node(
                    textureBinds = listOf(TextureBind.FramebufferRef(name = "texColor", sampler = defaultSampler, targetFramebuffer = "rendered")),
                    uniformBinds = listOf(
                        UniformBind.Data("size", UniformData(floatArrayOf(0.997f, 0.997f), UniformDimension.Vector2)),
                        UniformBind.Data("offset", UniformData(floatArrayOf(0f, 0f), UniformDimension.Vector2))
                    ),
                    buffers = quad
                )
            ),
            FramebufferUpdate(mutableFramebuffer)
        )

        // Four nodes with size1. The offset x of -0.5 or 0.5 picks the column, and y of -0.375 or
        // -0.125 picks the row. The first node samples the live "rendered" framebuffer that
        // renderBase keeps rewriting. The others show texPalette2, texGrad and texGrad2 with
        // nearest sampling.
        val renderable0 = Renderable(
            program = programSRender,
            pipelineConfig = pipelineGreen,
            nodes = listOf(
                // Feedback
                Renderable.Node(
                    textureBinds = listOf(TextureBind.FramebufferRef(name = "texColor", sampler = defaultSampler, targetFramebuffer = "rendered")),
                    uniformBinds = listOf(
                        size1,
                        UniformBind.Data("offset", UniformData(floatArrayOf(-0.5f, -0.375f), UniformDimension.Vector2))
                    ),
                    buffers = quad
                ),
                Renderable.Node(
                    textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = nearestSampler, texture = texPalette2)),
                    uniformBinds = listOf(
                        size1,
                        UniformBind.Data("offset", UniformData(floatArrayOf(0.5f, -0.375f), UniformDimension.Vector2))
                    ),
                    buffers = quad
                ),
                Renderable.Node(
                    textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = nearestSampler, texture = texGrad)),
                    uniformBinds = listOf(
                        size1,
                        UniformBind.Data("offset", UniformData(floatArrayOf(-0.5f, -0.125f), UniformDimension.Vector2))
                    ),
                    buffers = quad
                ),
                Renderable.Node(
                    textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = nearestSampler, texture = texGrad2)),
                    uniformBinds = listOf(
                        size1,
                        UniformBind.Data("offset", UniformData(floatArrayOf(0.5f, -0.125f), UniformDimension.Vector2))
                    ),
                    buffers = quad
                ),
            )
        )

        // Six nodes. For it = 0..2 the y offset is 0.5 + 0.33*(it - 1), giving 0.17, 0.5 and 0.83,
        // and "slice" is it as a float. The left column (x = -0.5) samples the file slices and the
        // right column (x = 0.5) the in-code slices.
        val renderable1 = Renderable(
            program = programSArrayRender,
            pipelineConfig = pipelineTransparent,
            nodes =
                (0..2).map { Renderable.Node(
                    textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = defaultSampler, texture = texSlices)),
                    uniformBinds = listOf(
                        size2,
                        UniformBind.Data("offset", UniformData(floatArrayOf(-0.5f, 0.5f + 0.33f*(it - 1.0f)), UniformDimension.Vector2)),
                        UniformBind.Data("slice", UniformData(floatArrayOf(it.toFloat()), UniformDimension.Vector1))
                    ),
                    buffers = quad
                )}.plus(
                (0..2).map { Renderable.Node(
                    textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = nearestSampler, texture = texSlices2)),
                    uniformBinds = listOf(
                        size2,
                        UniformBind.Data("offset", UniformData(floatArrayOf(0.5f, 0.5f + 0.33f*(it - 1.0f)), UniformDimension.Vector2)),
                        UniformBind.Data("slice", UniformData(floatArrayOf(it.toFloat()), UniformDimension.Vector1))
                    ),
                    buffers = quad
                )}
            )
        )

        // Two cube maps on the row at y = -0.75. The file-based cube on the left uses the default
        // sampler, and the 2x2-face in-code cube on the right uses the nearest sampler.
        val renderable2 = Renderable(
            program = programSCubeRender,
            pipelineConfig = pipelineTransparent,
            nodes = listOf(
                Renderable.Node(
                    textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = defaultSampler, texture = texCube)),
                    uniformBinds = listOf(
                        size3,
                        UniformBind.Data("offset", UniformData(floatArrayOf(-0.5f, -0.75f), UniformDimension.Vector2))
                    ),
                    buffers = quad
                ),
                Renderable.Node(
                    textureBinds = listOf(TextureBind.TextureRef(name = "texColor", sampler = nearestSampler, texture = texCubeFF)),
                    uniformBinds = listOf(
                        size3,
                        UniformBind.Data("offset", UniformData(floatArrayOf(0.5f, -0.75f), UniformDimension.Vector2))
                    ),
                    buffers = quad
                ),
            )
        )


        // renderBase is first, and its FramebufferUpdate targets mutableFramebuffer. The second
        // pass groups the three renderables under FramebufferSurface(null), in the order
        // renderable0, renderable1, renderable2.
        renderPasses = listOf(
            renderBase,
            RenderPass(
                listOf(renderable0, renderable1, renderable2),
                FramebufferSurface(null)
            )
        )
    }

    /**
     * Passes the timer's elapsed time as a Float, along with mutableFramebuffer, and throws if
     * rendering fails. fps.tick receives a callback that prints the value it hands over.
     */
    fun draw(surface: PlatformRenderingSurface) {
        device.render(timer.tick().elapsed.toFloat(), renderPasses, surface, listOf(mutableFramebuffer)).getOrThrow()
        fps.tick { println("FPS $it") }
    }

    /**
     * Rebuilds each pass, replacing only those renderables whose program is a key in
     * changedPrograms. Their pipeline config and nodes are kept, and every other renderable and
     * each pass's framebufferSource is reused as is. An empty map yields an equivalent copy. This
     * instance is not modified.
     */
    internal fun updatePrograms(changedPrograms: Map<Program, Program>): HelloTextures {
        val newRenderBase = renderPasses.map { renderPass ->
            RenderPass(
                renderPass.renderables.map { renderable ->
                    changedPrograms[renderable.program]?.let { newProgram ->
                        Renderable(
                            program = newProgram,
                            pipelineConfig = renderable.pipelineConfig,
                            nodes = renderable.nodes
                        )
                    } ?: renderable
                },
                renderPass.framebufferSource
            )
        }
        // The private constructor shares the device, framebuffer, timer and FPS counter with this
        // instance, so no GPU resources are recreated and the elapsed time keeps running.
        return HelloTextures(
            device,
            newRenderBase,
            mutableFramebuffer,
            timer,
            fps,
        )
    }
}
