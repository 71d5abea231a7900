/*
 * Chooses how particles rotate at emission, about a given axis passed as the define's value or
 * about a random axis; each option also carries its initial angle range in degrees, defaulting to
 * a fixed 0.
 */
package co.evrivik.renderer.effects

import co.evrivik.math.Vec3
import co.evrivik.renderer.utils.ShaderDefine

sealed class ParticleRotation(
    val shaderDefine: ShaderDefine,
    val angleVariationDeg: FloatVariation
) {

    class FixedAxis(
        val axis: Vec3 = Vec3.zAxis,
        angleVariationDeg: FloatVariation = FloatVariation(0f, 0f)
    ) : ParticleRotation(ShaderDefine("EMIT_ROTATION_FIXED_AXIS", axis),angleVariationDeg)

    class RandomAxis(
        angleVariationDeg: FloatVariation = FloatVariation(0f, 0f)
    ) : ParticleRotation(ShaderDefine("EMIT_ROTATION_RANDOM_AXIS", true), angleVariationDeg)
}
