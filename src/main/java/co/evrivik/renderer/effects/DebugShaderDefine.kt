/*
 * Wraps one shader define per debug view, telling the debug shader to show a buffer as plain
 * color, a scaled vector, one scaled component or an x/y ratio.
 */
package co.evrivik.renderer.effects

import co.evrivik.renderer.utils.ShaderDefine

private sealed class DebugShaderDefine(
    val shaderDefine: ShaderDefine
) {

    enum class VectorDomain {
        X, Y, Z, W
    }

    class DebugColor : DebugShaderDefine(ShaderDefine("OUTPUT_COLOR", true))
    class DebugVec3Scaled(scale: Float) :
        DebugShaderDefine(ShaderDefine("OUTPUT_MULTI_SCALED", scale))
    /**
     * Domain W gives the define name OUTPUT_SINGLE_W_SCALED, carrying scale as its value.
     */
    class DebugSingleScaled(domain: VectorDomain, scale: Float) :
        DebugShaderDefine(
            ShaderDefine(
                "OUTPUT_SINGLE_${domain.name}_SCALED",
                scale
            )
        )

    class DebugRatioXYScaled() :
        DebugShaderDefine(ShaderDefine("OUTPUT_RATIO_X_Y", true))

}
