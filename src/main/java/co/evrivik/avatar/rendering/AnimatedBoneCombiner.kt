/*
 * Multiplies this node's animated matrix by the parent matrix, or returns the parent unchanged
 * when the node is not animated.
 */
package co.evrivik.avatar.rendering

import co.evrivik.math.Mat4

internal class AnimatedBoneCombiner(
    private val graphNodeName: String,
) : (Mat4, Map<String, Mat4>) -> Mat4 {
    override fun invoke(parentValue: Mat4, animatedBones: Map<String, Mat4>) =
        animatedBones[graphNodeName]?.mul(parentValue) ?: parentValue
}
