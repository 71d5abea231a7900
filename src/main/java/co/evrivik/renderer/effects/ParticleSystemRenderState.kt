/*
 * Per-frame values handed to rendering: time step, emitted slot range and buffer size.
 */
package co.evrivik.renderer.effects

data class ParticleSystemRenderState(
  val frameTimeDelta: Double,
  val currentEmitFirst: Int,
  val currentEmitLast: Int,
  val maxParticles: Int
)
