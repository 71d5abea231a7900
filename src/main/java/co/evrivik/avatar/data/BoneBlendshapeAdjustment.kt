package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * uv and scaleWithBlendshapes default to empty lists, so JSON may omit them. OpenEnum lets
 * boneName hold names beyond the schema's $containerNames suggestions.
 */
@Serializable
data class BoneBlendshapeAdjustment(
    @JsonSchema.Description("Bone/container name that this vertex affects.")
    @JsonSchema.StringEnum("\$containerNames")
    @JsonSchema.OpenEnum // This is a container name.
    val boneName: String,

    @JsonSchema.Description("UV coordinate of the vertex. Must contain exactly 2 numbers.")
    val uv: List<Float> = emptyList(),

    @JsonSchema.Description("Whether to also change scale of the container when any of the listed blendshapes changes size of the avatar.")
    // Names of blendshapes that drive the scale of this container.
    @JsonSchema.StringEnum("\$blendshapeNames")
    val scaleWithBlendshapes: List<String> = emptyList()
)
