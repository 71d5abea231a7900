/*
 * Tracks one particle system's per-loop emission over a ring buffer of maxParticles slots. tick
 * advances a fractional cursor by birthRate and publishes newly emitted slots once they span a
 * whole slot. nextEmit restarts from the last published end, with newly variated timing and birth
 * rate.
 */
package co.evrivik.renderer.effects

import co.evrivik.math.Vec3

data class ParticleSystemRealizedConfig(
  val loop: Boolean,
  val textureWidth: Int,
  val textureHeight: Int,
  val maxParticles: Int,

  val firstEmittedIdx: Float,
  val lastEmittedIdx: Float,
  val currentEmittedIdx: Float,

  // variated config for the current loop
  val emissionDuration: Float,
  val birthRate: Float,
  val idleDuration: Float,

  val originPosition: Vec3,
  val deadPosition: Vec3,
  val gravity: Vec3,
  val emitSpreadingAngleDeg: Float,
  val emitBaseDirection: Vec3,
  val emitVelocityMin: Float,
  val emitVelocityMax: Float,
  val emitAngularVelocityDegPerSecMin: Float,
  val emitAngularVelocityDegPerSecMax: Float,
  val lifeSpanMin: Float,
  val lifeSpanMax: Float,
  val initRotationMin: Float,
  val initRotationMax: Float,
) {
  val singleLoopDuration: Float
    get() = emissionDuration + idleDuration

  // distance from min to max in the ring buffer of particle indices
  private fun emitRange(min: Float, max: Float) =
    if (min <= max) max - min
    else maxParticles - min + max

  /**
   * Example: with maxParticles 100, lastEmittedIdx 98, currentEmittedIdx 98.5, birthRate 50 and
   * timeDelta 0.05, the cursor becomes 101.0 % 100 = 1.0. The range is 100 - 98 + 1 = 3, so the
   * published range becomes 98..1.
   */
  fun tick(timeDelta: Double, elapsedSinceEmit: Double): ParticleSystemRealizedConfig {
    // still emitting: advance the emission index and publish whole emitted ranges
    return if (elapsedSinceEmit <= emissionDuration) {
      val newCurrentEmittedIdx = (currentEmittedIdx + (birthRate * timeDelta).toFloat()) % maxParticles
      // Measured from the last published end rather than the previous cursor, so fractional
      // progress builds up across frames until it covers a whole slot.
      val range = emitRange(lastEmittedIdx, newCurrentEmittedIdx)
      this.copy(
        firstEmittedIdx = if (range >= 1) lastEmittedIdx else firstEmittedIdx,
        lastEmittedIdx = if (range >= 1) newCurrentEmittedIdx else lastEmittedIdx,
        currentEmittedIdx = newCurrentEmittedIdx)
    } else {
      // Once past the emission window, the published range collapses to empty at lastEmittedIdx
      // while the cursor stays where it is.
      this.copy(
        firstEmittedIdx = lastEmittedIdx,
        lastEmittedIdx = lastEmittedIdx,
        currentEmittedIdx = currentEmittedIdx
      )
    }
  }

  fun nextEmit(baseConfig: ParticleSystemConfig): ParticleSystemRealizedConfig {
    // start a new loop with an empty emission range and freshly variated timing
    return this.copy(
      firstEmittedIdx = lastEmittedIdx,
      lastEmittedIdx = lastEmittedIdx,
      currentEmittedIdx = lastEmittedIdx,
      emissionDuration = baseConfig.emissionConfig.emissionDuration.variate(),
      idleDuration = baseConfig.emissionConfig.idleDuration.variate(),
      birthRate = baseConfig.emissionConfig.birthRate.variate(),
    )
  }
}
