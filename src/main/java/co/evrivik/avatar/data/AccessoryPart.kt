/*
 * Describes one avatar accessory part as a kotlinx.serialization data class whose properties also
 * carry JSON Schema annotations. The Description annotations give documentation text for the
 * schema. StringEnum and PropertyNames tie the container value, the model name and the blendshape
 * map keys to value sets referenced by name. Only container and type must be supplied; every other
 * property defaults to null or an empty collection.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import com.github.ricky12awesome.jss.JsonSchema.PropertyNames
import com.github.ricky12awesome.jss.JsonSchema.StringEnum
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing container or type fails with a MissingFieldException, while any other
 * absent key takes its default. Because this is a data class, equality compares the lists and maps
 * by their contents, so two parts with identical definitions are equal.
 */
@Serializable
data class AccessoryPart(
    @Description("Container this accessory part resides in.")
    @StringEnum("\$containerNames")
    val container: String,
    @Description("Type of this accessory.")
    val type: AccessoryPartType,
    @Description("Name of the 3D model file (without extension) if the type of this accessory is \"model\". For example \"hair/hsl_03\".")
    @StringEnum("\$modelPaths")
    val modelName: String? = null,
    @Description("List of materials for this accessory.")
    val materials: List<MaterialDefinition> = emptyList(),
    @Description(
        "List of blendshapes this accessory should set on the avatar.",
        "Each blendshape value is from 0 to 1. For example \"d_hat0\": 1 sets d_hat0 to 100 %."
    )
    @PropertyNames("\$blendshapeNames")
    val blendshapes: Map<String, BlendshapeValue> = emptyMap(),
    @Description("A mathematical expression that allows defining new blendshapes based on existing ones.")
    val blendshapeConversions: Map<String, ComputationDefinition> = emptyMap(),
    @Description("List of pre-defined hard-coded blendshape adjustments. Deprecated, use blendshapeConversions instead.")
    val blendshapeAdjustments: List<String> = emptyList(),
    @Description(
        "List of vertices (referenced using UV coords) that should be used as references for moving certain accessory containers (e.g. ears with wide head shape etc.)."
    )
    val boneAdjustments: List<BoneBlendshapeAdjustment> = emptyList(),
    @Description("Physics definition for this accessory part (only applicable to model accessories).")
    val bonePhysics: Map<String, PhysicsDefinition> = emptyMap(),
    @Description(
        "List of containers that other accessories can be put in.",
        "The accessory part can also override base containers on the head - for example hair overrides hair_top from the base avatar."
    )
    val childContainers: List<ContainerDefinition> = emptyList(),
    @Description("List of animation names that this accessory defines that can later be triggered in code/designer by this name.")
    val animations: List<AnimationItem> = emptyList()
)
