/*
 * Holds one serializable animation entry: an animation name and an optional repeat count.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * If numberOfRepeats is missing from the input, its default makes it null; name has no default, so
 * decoding needs it present.
 */
@Serializable
data class AnimationItem(
        @JsonSchema.Description("Name of the animation. It must exist in the 3D model file under this name.")
        @JsonSchema.StringEnum("\$animationNames")
        val name: String,

        @JsonSchema.Description("How many times to repeat this animation. If undefined, the count is taken from the 3D file.")
        val numberOfRepeats: Int? = null,
)
