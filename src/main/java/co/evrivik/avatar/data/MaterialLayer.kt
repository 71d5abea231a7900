/*
 * Describes one named material layer as serializable data, with optional per-channel properties
 * and a JSON schema description on each field.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * Every channel defaults to null, so a layer may carry only its name; the schema text marks
 * glossiness as deprecated.
 */
@Serializable
data class MaterialLayer(
    @property:JsonSchema.Description("Name of this layer.") val name: String,
    @property:JsonSchema.Description("Diffuse layer properties.") val diffuse: MaterialLayerProperty? = null,
    @property:JsonSchema.Description("Roughness layer properties.") val roughness: MaterialLayerProperty? = null,
    @property:JsonSchema.Description("Deprecated, do not use.") val glossiness: MaterialLayerProperty? = null,
    @property:JsonSchema.Description("Metalness layer properties.") val metalness: MaterialLayerProperty? = null,
)
