package co.evrivik.avatar

import co.evrivik.avatar.data.MaterialDefinition
import co.evrivik.avatar.data.MaterialLayer
import co.evrivik.avatar.data.MaterialLayerProperty
import co.evrivik.avatar.rendering.BlendMode
import co.evrivik.avatar.rendering.BlendingLayer
import co.evrivik.avatar.rendering.Material
import co.evrivik.math.Col
import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Texture

internal fun createMaterial(
    def: MaterialDefinition,
    textures: Map<String, Texture>,
): Material {

    fun colorProperty(
        texKey: String?,
        color: String?,
        textures: Map<String, Texture>
    ): Material.Property<Col> {
        // An unknown texture key falls back to the colour, then to white.
        val tex = texKey?.let { textures[it] }
        if (tex != null) {
            return Material.Property.FromTexture(tex)
        } else {
            val col = color?.let { parseColor(it) } ?: Col(255, 255, 255)
            return Material.Property.FromValue(col)
        }
    }

    val transparent = Col(0, 0, 0, 0)
    val white = Col(255, 255, 255, 255)

    //Layers

    fun <T> layerProperty(
        default: Material.Property<T>,
        layers: List<MaterialLayer>,
        layerColor: (MaterialLayer) -> Pair<MaterialLayerProperty, Boolean>?,
        luminanceWeightedAlpha: Boolean,
        toValue: (Col) -> T,
    ): Material.Property<T> {
        if (layers.isEmpty()) {
            return default
        }
        // When no layer sets this channel, the default is returned unwrapped, with no blending
        // pass.
        val extractedLayers = layers.mapNotNull(layerColor)
        if (extractedLayers.isEmpty()) {
            return default
        }

        return Material.Property.FromBlending(
            default,
            extractedLayers.map {
                val (layer, invertColorDefault) = it
                // An unknown blendMode name makes BlendMode.valueOf throw
                // IllegalArgumentException. With no mask, coverage is 1, so the layer applies
                // everywhere.
                BlendingLayer(
                    Material.Property.FromValue(toValue(parseColor(layer.color ?: layer.value, white))),
                    layer.texture?.let { textures[it] }
                        ?.let { Material.Property.FromTexture(it) }
                        ?: Material.Property.FromValue(toValue(white)),
                    (layer.colorMask ?: layer.mask)?.let { textures[it] }
                        ?.let { Material.Property.FromTexture(it) }
                        ?: Material.Property.FromValue(1f),
                    layer.blendMode?.let { BlendMode.valueOf(it) } ?: BlendMode.SrcOver,
                    layer.invertColor ?: invertColorDefault
                )
            },
            luminanceWeightedAlpha
        )
    }

    fun floatProperty(
        texKey: String?,
        floatValue: Float?,
        default: Material.Property<Float>,
        textures: Map<String, Texture>,
        invert: Boolean = false,
    ): Material.Property<Float> {
        if (texKey != null) {
            // A key missing from the map falls through to the plain value rather than failing.
            textures[texKey]?.let { return Material.Property.FromTexture(it, invert) }
        }
        if (floatValue != null) {
            return Material.Property.FromValue(if (invert) 1f - floatValue else floatValue)
        }
        return default
    }

    val depthStencilConfig = DepthStencilConfig(
        if (def.readsDepth ?: true) CompareFunc.Less else CompareFunc.Always,
        writeDepth = def.writesDepth ?: true
    )

    val baseColor = colorProperty(def.diffuseTexture, def.color, textures)
    // Fallback order is roughness texture, roughness value, inverted glossiness texture, then 1.
    val baseRoughness = floatProperty(
        def.roughnessTexture,
        def.roughness,
        floatProperty(def.glossinessTexture, null, Material.Property.FromValue(1f), textures, invert = true),
        textures
    )
    val baseMetalness =
        floatProperty(def.metalnessTexture, def.metalness, Material.Property.FromValue(0f), textures)

    val layerBaseColor = layerProperty(
        baseColor,
        def.layers,
        { layer -> layer.diffuse?.let { Pair(it, false) } },
        luminanceWeightedAlpha = false
    ) { it }

    // Roughness wins when a layer has both. Glossiness layers default to inverted colour. Only the
    // red channel is kept, matching how parseColor stores a single float.
    val layerBaseRoughness = layerProperty(
        baseRoughness,
        def.layers,
        { layer -> layer.roughness?.let { Pair(it, false) } ?: layer.glossiness?.let { Pair(it, true) } },
        luminanceWeightedAlpha = false
    ) { it.r }

    val layerBaseMetalness = layerProperty(
        baseMetalness,
        def.layers,
        { layer -> layer.metalness?.let { Pair(it, false) } },
        luminanceWeightedAlpha = false
    ) { it.r }

    val brightness = def.brightness ?: 0f
    // Alpha stays null unless a transparency texture or value is set. An unknown texture key alone
    // yields 0.
    val alpha = if(def.transparencyTexture!=null||def.transparency!=null){
        floatProperty(def.transparencyTexture, def.transparency, Material.Property.FromValue(0f), textures, invert = false)
    } else null

    // environmentTexture takes precedence over reflectiveTexture.
    val reflectionTex = (def.environmentTexture ?: def.reflectiveTexture)?.let { textures[it] }
    val normalTex = def.normalTexture?.let { textures[it] }

    return Material(
        layerBaseColor,
        layerBaseRoughness,
        layerBaseMetalness,
        brightness,
        alpha,
        reflectionTex,
        normalTex,
        def.useShading ?: true,
        def.doubleSided ?: false,
        depthStencilConfig,
        def.renderingOrder ?: 0
    )
}

fun parseColor(value: String?, defaultValue: Col = Col(255, 255, 255)): Col {
    if (value == null) return defaultValue

    val trimmed = value.trim()

    // Single float value, stored in the red channel
    trimmed.toFloatOrNull()?.let { f -> return Col(f, 0f, 0f) }

    // Hex
    val hex = trimmed.removePrefix("#")
    if(hex.length<6) return defaultValue
    // A digits-only hex value without '#', such as "102030", never reaches here: it parses as a
    // float first and fills only red. Characters past the sixth are not read, so "#RRGGBBAA" keeps
    // only RGB.
    val r = hex.substring(0, 2).toIntOrNull(16) ?: return defaultValue
    val g = hex.substring(2, 4).toIntOrNull(16) ?: return defaultValue
    val b = hex.substring(4, 6).toIntOrNull(16) ?: return defaultValue

    return Col(r, g, b)
}
