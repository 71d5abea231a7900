/*
 * Describes one avatar model as a serializable structure read from JSON, while the JsonSchema
 * annotations give each field a description for the generated schema and tie modelPath to the
 * \$modelPaths string enum. Name, model path, head and root bone names and containers have no
 * default, so they must be present; every other field falls back to an empty list or map, or to no
 * collider.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import com.github.ricky12awesome.jss.JsonSchema.StringEnum
import kotlinx.serialization.Serializable

/**
 * Main class for defining a single avatar model
 */
@Serializable
class AvatarModel(
    @Description("Name of this avatar model")
    val name: String,

    @Description("Path to the 3D model file (without extensions)")
    @StringEnum("\$modelPaths")
    val modelPath: String,

    @Description("Name of the head bone")
    val headNodeName: String,

    @Description("Name of the root bone (usually \"root\")")
    val rootBoneName: String,

    @Description("List of containers for this avatar")
    val containers: List<ContainerDefinition>,

    @Description("List of bone adjustments based on blendshapes")
    val boneAdjustments: List<BoneBlendshapeAdjustment> = listOf(),

    @Description("List of expressions that compute new blendshape values")
    val blendshapeConversions: Map<String, ComputationDefinition> = mapOf(),

    @Description("List of hard-coded blendshapes adjustments. Deprecated, use blendshapeConversions instead.")
    val blendshapeAdjustments: List<String> = listOf(),

    @Description("Physics definitions for the specified joints")
    val bonePhysics: Map<String, PhysicsDefinition> = mapOf(),

    @Description("Physics collider of this avatar")
    val collider: Collider? = null
) {
    /**
     * Empty, so that extension functions can be declared on AvatarModel.Companion.
     */
    companion object
}
