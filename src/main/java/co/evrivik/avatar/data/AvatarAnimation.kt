/*
 * Holds one avatar animation as a serializable record: the model path, the container it plays in,
 * optional physics, timing and visibility settings, and materials. The Description and StringEnum
 * annotations add text and allowed-value references to a generated JSON schema. Nothing here
 * checks values.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import com.github.ricky12awesome.jss.JsonSchema.StringEnum
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the JSON; name, targetContainer, type and path are
 * required, so decoding fails without them. A null flag or timing value means it was never set.
 */
@Serializable
data class AvatarAnimation(
        @Description("Name of this animation.")
        val name: String,

        @Description("Container that the animation resides in.")
        @StringEnum("\$containerNames")
        val targetContainer: String,

        val type: String,

        @Description("Path to the 3D model (without extension, e.g. Animation/e_01).")
        @StringEnum("\$modelPaths")
        val path: String,

        @Description("Physics definition for the animation model.")
        val bonePhysics: Map<String, PhysicsDefinition> = mapOf(),

        @Description("Whether to hide accessories in the same container when this animation is running.")
        val hideContainerAccessories: Boolean? = null,

        @Description("If this animation should not start from zero, specify the offset in seconds here.")
        val offsetStartInSeconds: Float? = null,

        @Description("Allows to adjust the duration of the animation (for example cut it).")
        val durationInSeconds: Float? = null,


        @Description("Whether the animation should be hidden when it is not being played.")
        val hiddenWhenNotPlaying: Boolean? = null,

        @Description("Material definitions for this animation.")
        val materials: List<MaterialDefinition> = emptyList()
)
