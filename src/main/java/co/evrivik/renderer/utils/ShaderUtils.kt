/*
 * Turns a RandomValue into a one-parameter shader macro that maps rndGen(v) onto the value's
 * distribution and range. Uniform distributions use the raw generator, or a mix between the bounds
 * for intervals. Polynomial distributions call an rndTransPoly variant with the kurtosis, then the
 * centre and bounds where present, then an optional rare share. Any other distribution gives a
 * macro whose body is a message text.
 */
package co.evrivik.renderer.utils

import co.evrivik.io.Path
import co.evrivik.math.RandomDistributionPoly
import co.evrivik.math.RandomDistributionUniform
import co.evrivik.math.RandomValue
import co.evrivik.math.Vec2

val SHADER_LIB_PATH = Path("evrivik/shaderLib")

fun RandomValue.shaderDefine(name: String) = distribution.let { distribution ->
    when (distribution) {
        is RandomDistributionUniform -> when (this) {
            is RandomValue.Normalized,
            is RandomValue.NormalizedAsymmetric -> ShaderDefine(name, "v", "rndGen(v)")
            is RandomValue.Interval -> ShaderDefine(name, "v", "mix(${lowerBound}, ${upperBound}, rndGen(v))")
        }

        is RandomDistributionPoly -> {
            // A rareShare at or below 0.0001 is dropped from the argument list, while 0.05 appends
            // ", 0.05".
            val rareProbability = if (distribution.rareShare > 0.0001) ", ${distribution.rareShare}" else ""
            // This choice affects only the two asymmetric cases below.
            val rndTransPolyFunction = if (distribution.modeIsMedian) "rndTransPolyMedian" else "rndTransPolyMode"

            when (this) {
                is RandomValue.Normalized -> ShaderDefine(name, "v", "rndTransPoly(rndGen(v), ${distribution.kurtosis}$rareProbability)")
                is RandomValue.Interval.Symmetric -> ShaderDefine(name, "v", "rndTransPoly(rndGen(v), ${distribution.kurtosis}, ${Vec2(lowerBound, upperBound).toShaderString()}$rareProbability)")
                is RandomValue.NormalizedAsymmetric -> ShaderDefine(name, "v", "$rndTransPolyFunction(rndGen(v), ${distribution.kurtosis}, ${centre}$rareProbability)")
                is RandomValue.Interval.Asymmetric -> ShaderDefine(name, "v", "$rndTransPolyFunction(rndGen(v), ${distribution.kurtosis}, ${centre}, ${Vec2(lowerBound, upperBound).toShaderString()}$rareProbability)")
            }
        }

        else -> ShaderDefine(name, "v", "Unsupported distribution $distribution")
    }
}
