/*
 * Computes one graph node's bone matrix, using the animated matrix stored under its node name when
 * present, otherwise its static transform, combined with the parent's matrix.
 */
package co.evrivik.avatar.rendering

import co.evrivik.math.Mat4
import co.evrivik.model.Transform

internal class BoneMatrixLambda(val transform: Transform, val graphNodeName: String) : (Mat4, Map<String, Mat4>) -> Mat4 {
    override fun invoke(parentValue: Mat4, animatedBones: Map<String, Mat4>): Mat4 {
        return (animatedBones[graphNodeName] ?: transform.matrix).mul(parentValue)
    }
}
