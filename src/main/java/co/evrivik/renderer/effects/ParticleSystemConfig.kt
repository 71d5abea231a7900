/*
 * Groups a particle system's settings into nested immutable data classes covering emission timing,
 * start location and direction, per-particle motion and gravity. Only the location and physics
 * settings lack defaults, so every caller must pass them. Equality and copy come from the data
 * classes.
 */
package co.evrivik.renderer.effects

import co.evrivik.math.Vec3

data class ParticleSystemConfig(
    val emissionConfig: EmissionConfig = EmissionConfig(),
    val emissionLocation: EmissionLocation,
    val motionConfig: MotionConfig = MotionConfig(),
    val physicsConfig: PhysicsConfig
) {
    data class EmissionConfig(
        val emissionDuration: FloatVariation = FloatVariation(1f, 0f),
        val idleDuration: FloatVariation = FloatVariation(0f, 0f),
        val loop: Boolean = false,
        val birthRate: FloatVariation = FloatVariation(1f, 0f)
    )

    data class MotionConfig(
        val particleRotation: ParticleRotation = ParticleRotation.RandomAxis(),
        val particleVelocity: FloatVariation = FloatVariation(0f, 0f),
        val particleAngularVelocityDegPerSec: FloatVariation = FloatVariation(0f, 0f),
        val particleLifeSpan: FloatVariation = FloatVariation(1f, 0f),
    )


    data class EmissionLocation(
        val birthLocation: Vec3,
        val deadLocation: Vec3,
        val emitBaseDirection: Vec3,
        val emitSpreadingAngleDeg: Float,
    )

    data class PhysicsConfig(
        val gravity: Vec3
    )
}
