/*
 * Describes one material layer as JSON data, and its annotations shape a generated JSON schema.
 * Every field is nullable with a null default, so keys left out of the JSON decode as null. The
 * "$texturePaths" string marks the texture, colorMask and mask fields, while blendMode is limited
 * to twelve listed names.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import com.github.ricky12awesome.jss.JsonSchema.Pattern
import com.github.ricky12awesome.jss.JsonSchema.StringEnum
import kotlinx.serialization.Serializable

/**
 * The color pattern accepts one or more tokens, each a $-variable or a 3- or 6-digit hex color,
 * with optional whitespace between them: "$color #FFFFFF" and "#FFF" match, but "#FFFF" does not.
 */
@Serializable
data class MaterialLayerProperty(
    @Description("Path to texture that will be blended as part of this layer.")
    @StringEnum("\$texturePaths")
    val texture: String? = null,

    @Description(
        "Color of this layer. Can also be a variable, for example \"\$color\" or a variable with defaults: \"\$color #FFFFFF\".",
        "Should only be used for diffuse layers, for metalness and roughness use \"value\" instead."
    )
    @Pattern("^((\\\$[a-zA-Z0-9_]+|#([a-fA-F0-9]{6}|[a-fA-F0-9]{3}))\\s?)+\$")
    val color: String? = null,

    @Description("Colorization mask texture - only white parts will be colorized using the color specified in this layer.")
    @StringEnum("\$texturePaths")
    val colorMask: String? = null,

    @Description("Value of the metalness or roughness. Will be blended according to colorMask.")
    val value: String? = null,

    @StringEnum("\$texturePaths")
    val mask: String? = null,

    @Description("Blending mode of this layer.")
    @StringEnum(
        "Multiply",
        "SrcOver",
        "Plus",
        "Screen",
        "LinearBurn",
        "Overlay",
        "Darken",
        "Lighten",
        "LinearLight",
        "SoftLight",
        "HsvLighten",
        "LightDodge"
    )
    val blendMode: String? = null,

    @Description("Whether to invert color of this layer before doing any blending.")
    val invertColor: Boolean? = null
)
