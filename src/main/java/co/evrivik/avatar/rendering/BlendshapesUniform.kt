/*
 * Adapts a fixed blendshape key list into a per-state uniform provider by delegating to the render
 * state.
 */
package co.evrivik.avatar.rendering

import co.evrivik.renderer.UniformData

internal class BlendshapesUniform(val blendshapeKeys: List<Blendshape>?) : (HeadRenderer.State) -> UniformData? {
    override fun invoke(state: HeadRenderer.State): UniformData? {
        return state.blendshapesUniformData(blendshapeKeys)
    }
}
