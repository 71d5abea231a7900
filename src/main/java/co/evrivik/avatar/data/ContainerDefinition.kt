/*
 * Describes one avatar container as kotlinx-serializable data, so it can be read from and written
 * to JSON. The Description, StringEnum and OpenEnum annotations feed the schema that the JSON
 * schema library generates. Only name and type are required. Every other property has a default of
 * null or an empty list, which kotlinx.serialization fills in when the JSON leaves that key out.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import com.github.ricky12awesome.jss.JsonSchema.OpenEnum
import com.github.ricky12awesome.jss.JsonSchema.StringEnum
import kotlinx.serialization.Serializable

@Serializable
class ContainerDefinition(
    @Description("Name of the container. If it is the same as a container on the avatar, this container will override the avatar one.")
    val name: String,
    @Description("Type of this container.")
    val type: ContainerType,
    @Description("Name of the 3D model bone that corresponds to this container.")
    @StringEnum("\$containerNames") @OpenEnum
    val targetNodeName: String? = null,
    @Description("Depth order of the accessory, used for ordering transparent accessories.")
    val renderingOrder: Int? = null,
    @Description("Maximum number of simultaneous accessories in this container.")
    val accessoryLimit: Int? = null,
    @Description("List of container bone adjustments based on blendshapes.")
    val boneAdjustments: List<BoneBlendshapeAdjustment> = listOf(),
    val scaleWithBlendshapes: List<String> = listOf(),
    @Description("If any of the listed blendshapes are set, this container should be disabled/hidden.")
    val conflictingBlendshapes: List<String> = listOf(),
) {
    /**
     * Shows only the name, leaving the lists and limits out of log output.
     */
    override fun toString(): String {
        return "ContainerDef[name=$name]"
    }
}
