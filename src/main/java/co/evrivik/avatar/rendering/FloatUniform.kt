/*
 * Exposes uniformData as a function value that turns a float into uniform data.
 */
package co.evrivik.avatar.rendering

import co.evrivik.renderer.UniformData
import co.evrivik.renderer.utils.uniformData

internal object FloatUniform : (Float) -> UniformData {
    override fun invoke(v: Float): UniformData = uniformData(v)
}
