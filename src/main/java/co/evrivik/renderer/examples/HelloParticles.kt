/*
 * Runs a GPU particle simulation and draws each particle as a small textured quad on a platform
 * surface. The constructor builds the particle system from its config and a shader program
 * library. It then creates quad geometry instanced once per particle, and binds the simulation's
 * position and rotation framebuffers as textures so the render shader reads simulated state. Call
 * draw once per frame: it advances camera, timer and particles, runs the simulation passes when a
 * render state exists, then runs the particle drawing pass. The particle system, camera and timer
 * are replaced each frame by the values their tick calls return.
 */
package co.evrivik.renderer.examples

import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.math.Mat4
import co.evrivik.math.OrbitCameraControls
import co.evrivik.math.Vec3
import co.evrivik.math.perspRH
import co.evrivik.math.roundToDecimals
import co.evrivik.renderer.DepthFormat
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Device
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.SamplerFilter
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.VertexAttribute
import co.evrivik.renderer.VertexStream
import co.evrivik.renderer.createDevice
import co.evrivik.renderer.effects.FloatVariation
import co.evrivik.renderer.effects.ParticleRotation
import co.evrivik.renderer.effects.ParticleSystem
import co.evrivik.renderer.effects.ParticleSystemConfig
import co.evrivik.renderer.effects.ParticleSystemDebugRenderState
import co.evrivik.renderer.effects.createParticleSystem
import co.evrivik.renderer.utils.ProgramConfig
import co.evrivik.renderer.utils.ProgramLibraryWatching
import co.evrivik.renderer.utils.SHADER_LIB_PATH
import co.evrivik.renderer.utils.createRandomColorTexture
import co.evrivik.renderer.utils.uniformData
import co.evrivik.system.FPS
import co.evrivik.system.Timer
import kotlin.math.PI

class HelloParticles(resourceFileSystem: FileSystem, device: Device) {
    /**
     * Creates the device from the config; getOrThrow throws if creation fails, so no instance is
     * built without a device.
     */
    constructor(resourceFileSystem: FileSystem, deviceConfig: DeviceConfig) : this(
        resourceFileSystem, createDevice(deviceConfig).getOrThrow()
    )

    private val device: Device = device

    /**
     * A var because tick returns new controls, which draw stores back here every frame.
     */
    private var cameraControls = OrbitCameraControls.from(
        eye = Vec3(0f, -2f, 1.2f), center = Vec3(0f, 0f, 0f), fovDegreesY = 20f
    )
    /**
     * Replaced by timer.tick() each frame; its elapsed value drives the camera, the particles and
     * the FPS log.
     */
    private var timer = Timer.start()
    private val fps = FPS(2.0)

    private var particleSystem: ParticleSystem
    private val renderPasses: List<RenderPass<ParticleSystemDebugRenderState>>

    init {
        val resourceLoader = ProgramLibraryWatching(
            device = device,
            fileSystem = resourceFileSystem,
            programRootPath = Path("examples/helloParticles"),
            libraryPath = SHADER_LIB_PATH,
            3
        )

        // Each FloatVariation pairs an average with a deviation, e.g. the motion speed is 1.2 with
        // deviation 0.4. Emission runs from the origin to z = -5, and gravity pulls along -z by
        // 0.35.
        val configuration = ParticleSystemConfig(
            ParticleSystemConfig.EmissionConfig(
                FloatVariation(0.25f, 0.2f),
                FloatVariation(7.75f, 0f),
                true,
                FloatVariation(400f, 100f)
            ),
            ParticleSystemConfig.EmissionLocation(
                start = Vec3.zero,
                end = Vec3.zero.withZ(-5f),
                anchor = Vec3(0f, 0f, 2.52f),
                scale = 9f,
            ),
            ParticleSystemConfig.MotionConfig(
                rotation = ParticleRotation.RandomAxis(velocity = FloatVariation(average = 0f, deviation = 40f)),
                speed = FloatVariation(average = 1.2f, deviation = 0.4f),
                randomness = FloatVariation(average = 300f, deviation = 400f),
                accuracy = FloatVariation(average = 6f, deviation = 1f)
            ),
            ParticleSystemConfig.PhysicsConfig(
                gravity = Vec3(0f, 0f, -0.35f)
            )
        )


        // Throws if the particle system cannot be created, e.g. when its programs fail to load
        // from the library.
        particleSystem = createParticleSystem(
            name = "PS",
            particleSystemConfig = configuration,
            device = device,
            programLibrary = resourceLoader
        ).getOrThrow()

        // Quad scaled down to particle size
        val vertices = floatArrayOf(
            -3f, -1f, 0f, -3f, 1f, 0f, 3f, 1f, 0f, 3f, -1f, 0f
        ).map { it * 0.015f }.toFloatArray()
        // Each vertex is 3 floats, so the 12 scaled values give 4 corners; after the 0.015 scale x
        // spans -0.045..0.045 and y spans -0.015..0.015, a 3:1 quad.
        val vertexStream: VertexStream = VertexStream(vertices, arrayOf(VertexAttribute("position", 3)))
        // UVs follow the corner order above: (-3,-1) gets (0,0), (-3,1) gets (0,1), (3,1) gets
        // (1,1) and (3,-1) gets (1,0).
        val uvs = floatArrayOf(
            0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f
        )
        val uvStream: VertexStream = VertexStream(uvs, arrayOf(VertexAttribute("texcoord", 2)))
        // Indices 0,1,2 and 2,3,0 split the quad into two triangles sharing the 0–2 diagonal.
        val geometry = device.createGeometry(listOf(vertexStream, uvStream), intArrayOf(0, 1, 2, 2, 3, 0)).getOrThrow()

        val particlesShaderProgram = resourceLoader.getProgram(ProgramConfig("render", "render")).getOrThrow()


        // Nearest filtering in both directions makes each lookup return one texel, not a blend of
        // neighbouring texels.
        val textureSampler = device.createSampler(
            SamplerConfig(
                filterNearest = SamplerFilter.Nearest,
                filterFar = SamplerFilter.Nearest,
            )
        ).getOrThrow()

        // Sized from the particle system's texture width and height, so it has the same dimensions
        // as the textures the simulation writes.
        val particleColorsTexture =
            createRandomColorTexture(
                device,
                particleSystem.particlesTextureWidth,
                particleSystem.particleTextureHeight
            ).getOrThrow()

        // Clears to opaque grey and depth 1, with depth writes on, so nearer quads hide farther
        // ones.
        val pipelineConfig = PipelineConfig(
            clearColor = listOf(
                floatArrayOf(0.3f, 0.3f, 0.3f, 1f)
            ), clearDepth = 1f, depth = DepthStencilConfig(depthWrite = true)
        )
        val textures = listOf(
            TextureBind.FramebufferRef("positionTexture", textureSampler, particleSystem.positionFrameBufferName),
            TextureBind.FramebufferRef("rotationTexture", textureSampler, particleSystem.rotationFramebufferName),
            TextureBind.TextureRef("particlesColorTexture", textureSampler, particleColorsTexture),
        )
        // These lambdas read the render state given to device.render, so projection and view are
        // taken fresh each frame.
        val uniforms = listOf(
            UniformBind.Data("projection") { state: ParticleSystemDebugRenderState -> uniformData(state.projection) },
            UniformBind.Data("view") { state: ParticleSystemDebugRenderState -> uniformData(state.view) },
        )
        // Instancing by particleCount draws one quad per simulated particle in a single call.
        val node = Renderable.Node(
            textures,
            uniforms,
            listOf(geometry.instanced(particleSystem.particleCount))
        )
        val particlesRenderable = Renderable(particlesShaderProgram, pipelineConfig, node)

        val framebufferSource = FramebufferSurface(depth = DepthFormat.Depth32)
        renderPasses = listOf(RenderPass(particlesRenderable, framebufferSource))
    }


    fun draw(surface: PlatformRenderingSurface) {
        // Rebuilt each frame from the current surface size; a 1920x1080 surface gives aspect
        // 1920/1080 ≈ 1.78, with a 60° (PI/3) vertical field of view.
        val projection = Mat4.perspRH(
            fovRadians = (PI / 3.0),
            aspectRatio = surface.width.toDouble() / surface.height,
            near = 0.01,
            far = 100.0
        )

        // The camera ticks with the elapsed value from before timer.tick(), while the particle
        // system below gets the updated one.
        cameraControls = cameraControls.tick(timer.elapsed.toFloat())
        timer = timer.tick()

        particleSystem = particleSystem.tick(timer.elapsed)

        // When renderState is null, the simulation passes are skipped this frame, but the
        // particles are still drawn below.
        particleSystem.renderState?.also {
            device.render(
                renderState = it,
                passes = particleSystem.renderPasses,
                destination = surface,
                mutableBuffers = listOf(particleSystem.mutableBuffer)
            )
        }

        // The drawing pass uses the same mutable buffer as the simulation, so it sees the particle
        // state just updated.
        device.render(
            renderState = ParticleSystemDebugRenderState(
                projection = projection,
                view = cameraControls.camera.viewMatrix,
            ),
            passes = renderPasses,
            destination = surface,
            mutableBuffers = listOf(particleSystem.mutableBuffer)
        )

        // The callback prints the rate rounded to 2 decimals, and elapsed is multiplied by 1000 to
        // show milliseconds.
        fps.tick { println("FPS ${it.toFloat().roundToDecimals(2)} elapsed ${timer.elapsed * 1000}ms") }
    }
}
