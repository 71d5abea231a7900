/*
 * Exposes uniformData as a function value that turns a colour into uniform data.
 */
package co.evrivik.avatar.rendering

import co.evrivik.math.Col
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.utils.uniformData

internal object ColourUniform : (Col) -> UniformData {
    override fun invoke(col: Col): UniformData = uniformData(col)
}
