package co.evrivik.model

import co.evrivik.math.Animator

/**
 * Keyframed blendshape weights applied to the named target meshes.
 */
class BlendshapeAnimation(
		/** The names of the meshes that are targeted by this blendshape animation.  */
		val targetMeshes: Collection<String>,
		/** The animation keys.  */
		val keys: Iterable<Animator.Key<AnimationBlendshapes>>
)
