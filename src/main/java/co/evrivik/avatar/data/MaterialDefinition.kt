/*
 * Describes how one material of a 3D model is rendered: colors, scalar roughness, metalness and
 * brightness, texture paths, Photoshop-style layers and depth, shadow and culling flags. The class
 * is decoded with kotlinx.serialization, and the jss annotations add descriptions, numeric bounds
 * and string enums to a JSON schema generated from it. Each field is independent, and
 * targetMaterialName ties the definition to a material name in the 3D file.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Arrays.Description
import com.github.ricky12awesome.jss.JsonSchema.FloatRange
import com.github.ricky12awesome.jss.JsonSchema.Arrays.StringEnum
import kotlinx.serialization.Serializable

/**
 * Every property has a default, null for scalars and an empty list for layers, so a JSON object
 * with any subset of keys decodes, and a missing key reads as null rather than as a concrete
 * value. The FloatRange bounds only go into the schema, and this class never checks them, so
 * roughness 1.5 decodes unchanged. transparency and renderingOrder carry no range at all. Each
 * texture field's StringEnum lists the single entry "$texturePaths" as written. The color field
 * accepts either a plain color or a "$name #default" variable string, and this class stores it
 * exactly as given, without parsing it.
 */
@Serializable
data class MaterialDefinition(
    @Description(["Diffuse color of the model. Can also be a variable, for example \"\$color\" or a variable with defaults: \"\$color #FFFFFF\""])
    val color: String? = null,
    @Description(["Path to diffuse texture, including the extension. For example \"Avatar/head_01.jpg\""])
    @StringEnum(["\$texturePaths"])
    val diffuseTexture: String? = null,
    @Description(["Roughness of the material, between 0 (glossy) and 1 (rough)."])
    @FloatRange(0.0, 1.0)
    val roughness: Float? = null,
    @Description(["Path to roughness texture, including the extension. For example \"Avatar/head_01_r.jpg\""])
    @StringEnum(["\$texturePaths"])
    val roughnessTexture: String? = null,
    @Description(["Inverse of the roughness texture. Do not use, deprecated."])
    val glossinessTexture: String? = null,
    @Description(["Metalness of the material, between 0 (dielectric) and 1 (metallic)"])
    @FloatRange(0.0, 1.0)
    val metalness: Float? = null,
    @Description(["Path to metalness texture, including the extension. For example \"Avatar/head_01_m.jpg\""])
    @StringEnum(["\$texturePaths"])
    val metalnessTexture: String? = null,
    @Description(["List of Photoshop-style layers for diffuse, roughness and metalness textures."])
    val layers: List<MaterialLayer> = emptyList(),
    @Description(["DEPRECATED, use environmentTexture"])
    @StringEnum(["\$texturePaths"])
    val reflectiveTexture: String? = null,
    @Description(["Path to environment spherical texture, including the extension. Should have 2:1 width to height ratio. For example \"Textures/hdri_map.jpg\""])
    @StringEnum(["\$texturePaths"])
    val environmentTexture: String? = null,
    @Description(["Path to normal texture, including the extension. For example \"Avatar/head_01_n.jpg\""])
    @StringEnum(["\$texturePaths"])
    val normalTexture: String? = null,
    @Description(["Path to transparency texture, including the extension. For example \"Avatar/head_01_t.jpg\""])
    @StringEnum(["\$texturePaths"])
    val transparencyTexture: String? = null,
    @Description(["Whether the model should cast any shadows."])
    val castsShadow: Boolean? = null,
    @Description(["What material name in the 3D file this definition targets."])
    val targetMaterialName: String? = null,
    @Description(["Whether to react to lights (default) or just a constant shader (if set to true) and ignore any lights."])
    val useShading: Boolean? = null,
    @Description(["Whether this object ignores depth information written by other objects in the scene while rendering."])
    val readsDepth: Boolean? = null,
    @Description(["Whether this object should write its depth information for other objects in the scene to use."])
    val writesDepth: Boolean? = null,
    @Description(["Brightness of this object, relative to default brightness. Ranges from -1 to 1."])
    @FloatRange(-1.0, 1.0)
    val brightness: Float? = null,
    @Description(["Transparency of the whole object, from 0 (fully opaque) to 1 (fully transparent)."])
    val transparency: Float? = null,
    @Description(["Depth order of the accessory, used for ordering transparent accessories."])
    val renderingOrder: Int? = null,
    @Description(["Whether to render both front and back sides of all triangles in this model."])
    val doubleSided: Boolean? = null
)
