/*
 * Builds bone uniform data from each render state, using the given bone keys and the model's
 * offset matrices.
 */
package co.evrivik.avatar.rendering

import co.evrivik.model.BoneData
import co.evrivik.renderer.UniformData

internal class BonesUniform(val boneKeys: List<Bone>?, val boneData: BoneData) : (HeadRenderer.State) -> UniformData? {
    override fun invoke(state: HeadRenderer.State): UniformData? {
        return state.bonesUniformData(boneKeys, boneData.offsetMatrices)
    }
}
