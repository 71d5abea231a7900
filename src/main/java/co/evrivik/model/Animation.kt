package co.evrivik.model

/**
 * Model "face" with animation "smile" gives the fullName "face:smile".
 */
class Animation(
        /** The name of the model that owns this animation.  */
        val modelName: String,
        /** The name of the animation.  */
        val name: String,
        /** The duration of the animation in seconds.  */
        val duration: Float,
        /** A collection of the blendshape animations.  */
        val blendshapeAnimations: Iterable<BlendshapeAnimation>,
        /** A collection of the node animations.  */
        val nodeAnimations: Iterable<NodeAnimation>
) {
	/** Returns the full animation name, which is model:animation.  */
	val fullName: String = "$modelName:$name"
}
