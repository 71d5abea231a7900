/*
 * Lists the kinds of accessory part; kotlinx.serialization reads and writes each one under its
 * lowercase constant name.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * Renaming a constant changes the serialized value, because the constant name itself is written
 * out.
 */
@Serializable
enum class AccessoryPartType {
    @JsonSchema.Description("Accessory part which adds a 3D model to the avatar.")
    model,
    @JsonSchema.Description("Accessory part which changes a material on the avatar (for example a texture overlay).")
    material,
    @JsonSchema.Description("Accessory part which sets some (fixed) blendshapes on the avatar (for example head shape).")
    blendshape,
}
