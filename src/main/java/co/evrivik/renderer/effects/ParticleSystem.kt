package co.evrivik.renderer.effects

import co.evrivik.renderer.MutableFramebuffer
import co.evrivik.renderer.RenderPass
import co.evrivik.system.Timer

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

    val particlesTextureWidth get() = realizedConfig.textureWidth
    val particleTextureHeight get() = realizedConfig.textureHeight
    val particleCount get() = realizedConfig.maxParticles

    val positionFrameBufferName get() = PhysicsBuffers.POSITION.frameBufferName(name)
    val rotationFramebufferName get() = PhysicsBuffers.ROTATION.frameBufferName(name)

    fun tick(timeDelta: Double): ParticleSystem {

        // A null timer means this is the first tick, so the emission clock starts here.
        val newEmissionTimer = timerSinceLastEmit ?: Timer.start()

        val currentConfig = realizedConfig

        // if the user activated looping, a new config timing the next emission is created
        // once the emission time and the idle time have both passed.
        val shouldEmit = currentConfig.loop && newEmissionTimer.tick().elapsed >
                (currentConfig.emissionDuration + currentConfig.idleDuration)

        val realizedConfig: ParticleSystemRealizedConfig
        val newSysEmissionTimer: Timer

        // Only a looping system whose emission and idle time have passed gets a new realization.
        // Otherwise the current one carries over.
        if (shouldEmit) { // start the next loop
            newSysEmissionTimer = newEmissionTimer.tick()
            // The next loop is realized from baseConfig, which is passed alongside the current
            // realization.
            realizedConfig = currentConfig.nextEmit(baseConfig)
        } else {
            newSysEmissionTimer = newEmissionTimer
            realizedConfig = currentConfig
        }

        // The config advances every tick, using both the frame delta and the time since the last
        // emission.
        val newRealizedConfig = realizedConfig.tick(
            timeDelta = timeDelta,
            elapsedTime = newSysEmissionTimer.tick().elapsed
        )

        // The render state is rebuilt each tick from the advanced config, with emit indices
        // narrowed to Int.
        val newRenderState = ParticleSystemRenderState(
            timeDelta = timeDelta,
            firstEmitIdx = newRealizedConfig.firstEmittedIdx.toInt(),
            lastEmitIdx = newRealizedConfig.lastEmittedIdx.toInt(),
            particlesCount = newRealizedConfig.maxParticles
        )

        // Returns a new instance and leaves this one unchanged, so callers must keep the returned
        // system.
        return copy(
            realizedConfig = newRealizedConfig,
            timerSinceLastEmit = newSysEmissionTimer,
            renderState = newRenderState
        )
    }
}
