/*
 * Extensions that list every texture a MaterialDefinition refers to, run its color strings through
 * evaluateProperties, and merge an override definition onto a base one. Each of these three
 * operations handles the definition's own fields and then hands its layers to the matching
 * MaterialLayer extension, which in turn passes work down to each layer property.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.MaterialDefinition
import co.evrivik.avatar.data.MaterialLayer
import co.evrivik.avatar.evaluateProperties

/**
 * Lists the eight own texture slots in a fixed order, skipping nulls, then the textures of each
 * layer in layer order; duplicates are kept.
 */
val MaterialDefinition.allTextures: List<String>
    get() = mutableListOf<String>().apply {
        diffuseTexture?.let { add(it) }
        roughnessTexture?.let { add(it) }
        glossinessTexture?.let { add(it) }
        metalnessTexture?.let { add(it) }
        reflectiveTexture?.let { add(it) }
        environmentTexture?.let { add(it) }
        normalTexture?.let { add(it) }
        transparencyTexture?.let { add(it) }
    } +
        layers.flatMap { it.allTextures }

/**
 * Only color and the layers are rewritten; texture paths and all other fields are copied
 * unchanged.
 */
internal fun MaterialDefinition.replaceProperties(properties: Map<String, String>) =
    copy(
        color = color?.let { evaluateProperties(it, properties) },
        layers = layers.map { it.replaceProperties(properties) }
    )

internal fun MaterialDefinition.combine(with: MaterialDefinition?): MaterialDefinition {
    // Source layers are merged with the first same-named layer of `with`; unmatched layers of `with` are appended.
    val combineLayers = { source: List<MaterialLayer>, with: List<MaterialLayer> ->
        val combined = ArrayList<MaterialLayer>()
        val combinedNames = HashSet<String?>()
        for (layer in source) {
            // Matching is by name and includes null, so a layer with a null name pairs with the
            // first null-named layer of `with`.
            val combinedLayer = layer.combine(with.firstOrNull { it.name == layer.name })
            combined.add(combinedLayer)
            combinedNames.add(combinedLayer.name)
        }
        for (layer in with) {
            // A `with` layer is dropped if its name was already emitted, even when a different
            // layer of the same name was the one matched.
            if (layer.name !in combinedNames) {
                combined.add(layer)
            }
        }
        combined
    }
    // When `with` is null the receiver is returned as is. Otherwise each field takes the non-null
    // value from `with` and falls back to the receiver's, except targetMaterialName, which always
    // comes from `with`, even when null.
    return if (with == null)
        this
    else
        MaterialDefinition(
            with.color ?: this.color,
            with.diffuseTexture ?: this.diffuseTexture,
            with.roughness ?: this.roughness,
            with.roughnessTexture ?: this.roughnessTexture,
            with.glossinessTexture ?: this.glossinessTexture,
            with.metalness ?: this.metalness,
            with.metalnessTexture ?: this.metalnessTexture,
            combineLayers(layers, with.layers),
            with.reflectiveTexture ?: this.reflectiveTexture,
            with.environmentTexture ?: this.environmentTexture,
            with.normalTexture ?: this.normalTexture,
            with.transparencyTexture ?: this.transparencyTexture,
            with.castsShadow ?: this.castsShadow,
            with.targetMaterialName,
            with.useShading ?: this.useShading,
            with.readsDepth ?: this.readsDepth,
            with.writesDepth ?: this.writesDepth,
            with.brightness ?: this.brightness,
            with.transparency ?: this.transparency,
            with.renderingOrder ?: this.renderingOrder,
            with.doubleSided ?: this.doubleSided
        )
}
