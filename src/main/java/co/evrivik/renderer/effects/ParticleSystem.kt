/*
 * Builds and advances a GPU particle system whose per-particle state lives in the pixels of five
 * framebuffer textures. createParticleSystem turns the base config into a realized one sized for
 * the peak particle count. It creates the framebuffer with an init pass and returns a
 * ParticleSystem holding a physics pass that writes back into that same framebuffer. Each frame,
 * tick advances the emission timer, starts a new cycle when looping, and builds the render state
 * the physics pass reads. createParticleSystemDebugPass draws a grid plus tiled views of chosen
 * buffers.
 */
package co.evrivik.renderer.effects

import co.evrivik.functional.Try
import co.evrivik.image.PixelComponents
import co.evrivik.math.radianPerDegree
import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthFormat
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Device
import co.evrivik.renderer.FramebufferConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.FramebufferTextureConfig
import co.evrivik.renderer.FramebufferUpdate
import co.evrivik.renderer.MutableFramebuffer
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.SamplerFilter
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.Viewport
import co.evrivik.renderer.geometry.Quad
import co.evrivik.renderer.utils.ProgramConfig
import co.evrivik.renderer.utils.ProgramLibrary
import co.evrivik.renderer.utils.createRandomTextures
import co.evrivik.renderer.utils.uniformData
import co.evrivik.system.Timer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Data for particle system.
 *
 * @property renderPasses [RenderPass] to render this particle system.
 *
 * @property mutableBuffer [MutableFramebuffer] to write this particle system.
 *
 * @property baseConfig [ParticleSystemConfig] used to create this particle system.
 *
 * @property realizedConfig realized configuration of the [baseConfig] used to create the particle
 * system.
 *
 * @property timerSinceLastEmit timer measuring the time since the last emit. When looping, a new
 * emission starts once the time since the last emit exceeds
 * [ParticleSystemRealizedConfig.emissionDuration] plus [ParticleSystemRealizedConfig.idleDuration].
 * This is initialized when the [timerSinceLastEmit] value is `null`.
 *
 * @property renderState current render state of the particle system.
 */
data class ParticleSystem(
    val renderPasses: List<RenderPass<in ParticleSystemRenderState>>,
    val mutableBuffer: MutableFramebuffer,
    val baseConfig: ParticleSystemConfig,
    val realizedConfig: ParticleSystemRealizedConfig,
    val timerSinceLastEmit: Timer?,
    val renderState: ParticleSystemRenderState?,
    /**
     * The name of this particle system. Its physics frame buffer names are derived from this [name].
     */
    val name: String
) {

    /**
     * Shortcuts into realizedConfig; width times height can exceed particleCount because
     * realizeConfig adds a spare row.
     */
    val particlesTextureWidth get() = realizedConfig.textureWidth
    val particleTextureHeight get() = realizedConfig.textureHeight
    val particleCount get() = realizedConfig.maxParticles

    /**
     * Names of the position and rotation textures inside the framebuffer, derived from name, so
     * other passes can bind them by name as the debug passes do.
     */
    val positionFrameBufferName get() = PhysicsBuffers.POSITION.frameBufferName(name)
    val rotationFramebufferName get() = PhysicsBuffers.ROTATION.frameBufferName(name)

    /**
     * Returns a new ParticleSystem instead of changing this one, so callers must keep the returned
     * value for the timer and config to advance. timeDelta goes into the render state for the
     * physics shader, while emission timing uses the timer's elapsed time.
     */
    fun tick(timeDelta: Double): ParticleSystem {

        // A null timer marks the first tick; the timer is started here rather than when the system
        // is created.
        val newEmissionTimer = timerSinceLastEmit ?: Timer.start()

        val currentConfig = realizedConfig

        // if the user activated looping, a new config timing the next emission is created
        // once the emission time and the idle time have both passed.
        val shouldEmit = currentConfig.loop && newEmissionTimer.tick().elapsed >
                (currentConfig.emissionDuration + currentConfig.idleDuration)

        // These locals shadow the realizedConfig property for the rest of tick, so later uses see
        // the possibly restarted config.
        val realizedConfig: ParticleSystemRealizedConfig
        val newSysEmissionTimer: Timer

        // On restart nextEmit derives the next cycle's config from baseConfig, drawing on the same
        // base variations again.
        if (shouldEmit) { // start the next loop
            newSysEmissionTimer = newEmissionTimer.tick()
            realizedConfig = currentConfig.nextEmit(baseConfig)
        } else {
            // Without a restart, the timer and config carry over unchanged into the tick below.
            newSysEmissionTimer = newEmissionTimer
            realizedConfig = currentConfig
        }

        // The config advances by both the frame delta and the total time on the emission timer,
        // which yields the emitted index range used next.
        val newRealizedConfig = realizedConfig.tick(
            timeDelta = timeDelta,
            elapsedTime = newSysEmissionTimer.tick().elapsed
        )

        // The render state carries only per-frame values: the delta, the emitted index range as
        // Int and the particle count.
        val newRenderState = ParticleSystemRenderState(
            timeDelta = timeDelta,
            firstEmitIdx = newRealizedConfig.firstEmittedIdx.toInt(),
            lastEmitIdx = newRealizedConfig.lastEmittedIdx.toInt(),
            particlesCount = newRealizedConfig.maxParticles
        )

        // copy keeps renderPasses, mutableBuffer, baseConfig and name, so the same framebuffer and
        // passes are reused on every tick.
        return copy(
            realizedConfig = newRealizedConfig,
            timerSinceLastEmit = newSysEmissionTimer,
            renderState = newRenderState
        )
    }
}

/**
 * Maps each physics buffer to the define used when viewing it. Position is scaled by 10 and
 * velocity by 1, rotation's W component and angular velocity's X component are both scaled by a
 * full turn in radians, and life span is shown as an x/y ratio.
 */
private val debugBufferDefines = mapOf(
        PhysicsBuffers.POSITION to DebugShaderDefine.DebugVec3Scaled(domainScale = 10.0f),
        PhysicsBuffers.VELOCITY to DebugShaderDefine.DebugVec3Scaled(domainScale = 1.0f),
        PhysicsBuffers.LIFE_SPAN to DebugShaderDefine.DebugRatioXYScaled(),
        PhysicsBuffers.ROTATION to DebugShaderDefine.DebugSingleScaled(
                component = DebugShaderDefine.VectorDomain.W, domainScale = (360 * radianPerDegree)),
        PhysicsBuffers.ANGULAR_VELOCITY to DebugShaderDefine.DebugSingleScaled(
                component = DebugShaderDefine.VectorDomain.X, domainScale = (2 * (180 * radianPerDegree)))
)

/**
 * Fixes one random draw each of emission duration, birth rate and idle time, and min/max bounds
 * for the rest. The particle budget is the number of cycles a particle can span, ceil((max
 * emission + max(0, max life − min idle)) / (min emission + min idle)), times max emission × max
 * birth rate. With emission 2 s, min idle 1 s, max life 4 s and 100 per second: ceil(5/3) = 2
 * cycles × 200 = 400.
 */
private fun realizeConfig(config: ParticleSystemConfig): ParticleSystemRealizedConfig {
    // Upper bound of particles alive at once, packed into a near-square texture
    val maxParticles = (
            ceil(
                    (config.emissionConfig.emissionDuration.maxVal()
                            + max(0.0f,
                            config.motionConfig.particleLifeSpan.maxVal()
                                    - config.emissionConfig.idleDuration.minVal()
                    ))
                            / (config.emissionConfig.emissionDuration.minVal() + config.emissionConfig.idleDuration.minVal())
            )
            * (
            config.emissionConfig.emissionDuration.maxVal()
                    * config.emissionConfig.birthRate.maxVal()
            )
            ).toInt()
    // Width is floor(sqrt(n)) and height adds one spare row: 400 gives 20 × 21, and 10 gives 3 ×
    // 4. A budget of 0 makes width 0, so the integer division below throws ArithmeticException.
    val particleTextureWidth = sqrt(maxParticles.toDouble()).toInt()
    val particleTextureHeight = maxParticles / particleTextureWidth + 1

    // Initial rotation bounds are converted to radians here, while the spreading angle and angular
    // velocity stay in degrees until createParticleSystem converts them for uniforms.
    return ParticleSystemRealizedConfig(
            loop = config.emissionConfig.loop,
            textureHeight = particleTextureHeight,
            textureWidth = particleTextureWidth,
            maxParticles = maxParticles,
            // Current time passed since spawning
            timePassed = 0.0f,
            // End of spawn period
            spawnEndPosition = 0.0f,
            // Time for next particles emit start
            timeForNextEmitStart = 0.0f,
            // Randomized at each cycle end
            emitDuration = config.emissionConfig.emissionDuration.variate(),
            // Randomized at each cycle end
            particlePerSecond = config.emissionConfig.birthRate.variate(),
            // Randomized at each cycle end
            timeDeadDuration = config.emissionConfig.idleDuration.variate(),

            originPosition = config.emissionLocation.birthLocation,
            deadPosition = config.emissionLocation.deadLocation,
            gravity = config.physicsConfig.gravity,
            emitSpreadingAngleDeg = config.emissionLocation.emitSpreadingAngleDeg,
            emitBaseDirection = config.emissionLocation.emitBaseDirection,
            emitVelocityMin = config.motionConfig.particleVelocity.minVal(),
            emitVelocityMax = config.motionConfig.particleVelocity.maxVal(),
            emitAngularVelocityDegPerSecMin = config.motionConfig.particleAngularVelocityDegPerSec.minVal(),
            emitAngularVelocityDegPerSecMax = config.motionConfig.particleAngularVelocityDegPerSec.maxVal(),
            lifeSpanMin = config.motionConfig.particleLifeSpan.minVal(),
            lifeSpanMax = config.motionConfig.particleLifeSpan.maxVal(),
            initRotationMin = config.motionConfig.particleRotation.angleVariationDeg.minVal() * radianPerDegree,
            initRotationMax = config.motionConfig.particleRotation.angleVariationDeg.maxVal() * radianPerDegree
    )
}

/**
 * Any Exception, including those thrown by the getOrThrow calls, is caught and returned as
 * Try.Error. Resources are built in order: sampler, the two programs, random textures, quad
 * streams, then the framebuffer the init pass fills, which the update pass then references by
 * value and by name.
 */
fun createParticleSystem(
        name: String,
        psBaseConfig: ParticleSystemConfig,
        device: Device,
        programLibrary: ProgramLibrary
): Try<ParticleSystem> = try {
    // The framebuffer size is fixed by this first realization and is not rebuilt on later cycles.
    val config = realizeConfig(psBaseConfig)

    // Nearest filtering reads each texel without interpolation, so a lookup returns exactly one
    // particle's stored state.
    val sampler = device.createSampler(
            SamplerConfig(filter = SamplerFilter.Nearest, mipFilter = SamplerFilter.Nearest)
    ).getOrThrow()

    val initProgram = programLibrary.getProgram(
            ProgramConfig("quad", "particleInit")
    ).getOrThrow()

    // The rotation mode is compiled into the physics program as a define, so changing it needs a
    // new program rather than a uniform update.
    val physicsProgram =  programLibrary.getProgram(
            ProgramConfig("quad", "particlePhysics", shaderDefines = listOf(
                    psBaseConfig.motionConfig.particleRotation.shaderDefine)
            )
    ).getOrThrow()

    // Three RGBA random textures share the particle texture size, giving one random texel per
    // particle slot in each.
    val randomTexture = createRandomTextures(
            count = 3,
            device = device,
            format = PixelComponents.RGBA,
            width = config.textureWidth,
            height = config.textureHeight
    ).getOrThrow()

    // Depth compare Always means depth never rejects a fragment of the full-screen quad, so every
    // texel is processed.
    val pipelineConfig = PipelineConfig(depthStencilConfig = DepthStencilConfig(CompareFunc.Always, false))

    // single quad mesh to snap pixels to
    val quadStreams = listOf(Quad.streams(device).getOrThrow())

    // The init program receives lifeSpanMax as its only uniform.
    val initRenderable = Renderable(
            program = initProgram,
            pipelineConfig = pipelineConfig,
            rootNode = Renderable.Node(
                    uniforms = listOf(
                            UniformBind.Data("lifeSpanMax", uniformData(config.lifeSpanMax))
                    ),
                    streams = quadStreams
            )
    )

    // Five textures, one per physics quantity, share the particle texture size; their names
    // combine the buffer kind with the system name, so systems with different names do not
    // collide.
    val framebufferConfig = FramebufferConfig(
            width = config.textureWidth,
            height = config.textureHeight,
            textures = listOf(
                    PhysicsBuffers.POSITION,
                    PhysicsBuffers.VELOCITY,
                    PhysicsBuffers.LIFE_SPAN,
                    PhysicsBuffers.ROTATION,
                    PhysicsBuffers.ANGULAR_VELOCITY
            ).map {
                // Each texture uses the buffer kind's own pixel format.
                FramebufferTextureConfig(it.frameBufferName(name), it.format)
            },
            null,
            null
    )

    // The framebuffer is created cleared to 0 with the init pass listed as its only pass, before
    // the update pass reads it.
    val particleFramebuffer = device.renderFramebuffer(
            clearValue = 0.0f,
            passes = listOf(
                    RenderPass(
                            renderable = initRenderable,
                            frameBuffer = framebufferConfig
                    )
            )
    ).getOrThrow()

    // Reads all five buffers by name plus the random textures, and writes back into the same
    // framebuffer through FramebufferUpdate. Constant uniforms are taken from the realized config
    // now; only emitFirst, emitLast, timeDelta and maxParticleIdx are lambdas read from the render
    // state each frame. Angular velocity is converted here, so 90 degrees per second becomes about
    // 1.571 radians per second.
    val updatePass = RenderPass<ParticleSystemRenderState>(
            renderable = Renderable(
                    pipelineConfig = pipelineConfig,
                    program = physicsProgram,
                    rootNode = Renderable.Node(
                            binds = (
                                    listOf(
                                            PhysicsBuffers.POSITION,
                                            PhysicsBuffers.VELOCITY,
                                            PhysicsBuffers.LIFE_SPAN,
                                            PhysicsBuffers.ROTATION,
                                            PhysicsBuffers.ANGULAR_VELOCITY
                                    ).map {
                                        // The sampler uniform name comes from the buffer kind,
                                        // while the framebuffer reference uses the per-system
                                        // texture name.
                                        TextureBind.FramebufferRef(it.shaderUniformName, sampler, it.frameBufferName(name))
                                    }
                                            + listOf(
                                            TextureBind.TextureRef("randomDataTextures", sampler, randomTexture)
                                    )
                                    ),
                            uniforms = listOf(
                                    UniformBind.Data("emitFirst", { render -> uniformData(render.currentEmitFirst) }),
                                    UniformBind.Data("emitLast", { render -> uniformData(render.currentEmitLast) }),
                                    UniformBind.Data("originPosition", uniformData(config.originPosition)),
                                    UniformBind.Data("deadPosition", uniformData(config.deadPosition)),
                                    UniformBind.Data("emitSpreadingAngle", uniformData(config.emitSpreadingAngleDeg * radianPerDegree)),
                                    UniformBind.Data("emitDirection", uniformData(config.emitBaseDirection)),
                                    UniformBind.Data("emitVelocityMin", uniformData(config.emitVelocityMin)),
                                    UniformBind.Data("emitVelocityMax", uniformData(config.emitVelocityMax)),
                                    UniformBind.Data("emitInitRotationMin", uniformData(config.initRotationMin)),
                                    UniformBind.Data("emitInitRotationMax", uniformData(config.initRotationMax)),
                                    UniformBind.Data("emitAngularVelocityMin", uniformData(config.emitAngularVelocityDegPerSecMin * radianPerDegree)),
                                    UniformBind.Data("emitAngularVelocityMax", uniformData(config.emitAngularVelocityDegPerSecMax * radianPerDegree)),
                                    UniformBind.Data("gravity", uniformData(config.gravity)),
                                    UniformBind.Data("timeDelta", { render -> uniformData(render.frameTimeDelta) }),
                                    UniformBind.Data("maxParticleIdx", { render -> uniformData(render.maxParticles) }),
                                    UniformBind.Data("lifeSpanMin", uniformData(config.lifeSpanMin)),
                                    UniformBind.Data("lifeSpanMax", uniformData(config.lifeSpanMax))
                            ),
                            streams = quadStreams
                    )
            ),

            // Update texture content
            frameBuffer = FramebufferUpdate(particleFramebuffer)
    )

    // The two nulls leave the emission timer and render state unset until the first tick creates
    // them.
    Try.Value(ParticleSystem(
            passes = listOf(updatePass),
            particleBuffer = particleFramebuffer,
            originalConfig = psBaseConfig,
            calculatedConfig = config,
            null,
            null,
            aliasName = name
    ))

} catch (e: Exception) {
    // Reports the failure as a value, so callers check the Try instead of catching.
    Try.Error(e)
}

/**
 * Builds a reference grid pass and one small viewport pass per requested buffer, all drawn onto
 * the screen surface. Failures here throw instead of returning Try. name must match the system's
 * name so the buffer texture names resolve.
 */
fun createParticleSystemDebugPass(
        name: String,
        device: Device,
        programLibrary: ProgramLibrary,
        framebuffers: List<PhysicsBuffers>
): List<RenderPass<ParticleSystemDebugRenderState>> {

    val sampler = device.createSampler(
            SamplerConfig(filter = SamplerFilter.Nearest, mipFilter = SamplerFilter.Nearest)
    ).getOrThrow()
    val quadStreams = listOf(Quad.streams(device).getOrThrow())

    // The grid quad uses a fixed size of 20, with projection and view read from the debug render
    // state each frame.
    val particleSystemDebugPass = listOf(RenderPass(
            frameBuffer = FramebufferSurface(DepthFormat.Depth32),
            renderable = Renderable(
                    pipelineConfig = PipelineConfig(),
                    program = programLibrary.getProgram(
                            ProgramConfig("grid", "grid")
                    ).getOrThrow(),
                    rootNode = Renderable.Node(
                            streams = quadStreams,
                            uniforms = listOf(
                                    UniformBind.Data("size", uniformData(20.0f)),
                                    UniformBind.Data("projection", { render -> uniformData(render.projection) }),
                                    UniformBind.Data("view", { render -> uniformData(render.view) })
                            )
                    )
            )
    ))

    // Tiles views four per row, each 200 px square, with 250 px spacing starting at (50, 50);
    // index 5 lands at x = 300, y = 300.
    val textureDebugPass = framebuffers.mapIndexed { idx, buffer ->
        val textureViewport = Viewport(
                x = (idx % 4) * 250 + 50,
                y = (idx / 4) * 250 + 50,
                width = 200,
                height = 200
        )

        // Each buffer compiles the debug program with its own define; a buffer without an entry in
        // debugBufferDefines throws NullPointerException. Depth compare Always keeps each tile
        // from being rejected by the grid's depth.
        RenderPass(
                frameBuffer = FramebufferSurface(depthFormat = DepthFormat.Depth32),
                renderable = Renderable(
                        pipelineConfig = PipelineConfig(
                                textureViewport,
                                depthStencilConfig = DepthStencilConfig(CompareFunc.Always, false)
                        ),
                        program = programLibrary.getProgram(
                                ProgramConfig(
                                        "debug", "debug",
                                        shaderDefines = listOf(debugBufferDefines[buffer]!!.shaderDefine)
                                )
                        ).getOrThrow(),
                        rootNode = Renderable.Node(
                                streams = quadStreams,
                                binds = listOf(
                                        TextureBind.FramebufferRef(
                                                "debugTexture", sampler, buffer.frameBufferName(name))
                                )
                        )
                )
        )
    }

    // The grid pass comes before the tile passes in the returned list.
    return particleSystemDebugPass + textureDebugPass
}
