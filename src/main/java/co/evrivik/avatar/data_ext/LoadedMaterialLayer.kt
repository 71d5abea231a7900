/*
 * Layer-level and property-level counterparts of the material extensions. Texture listing,
 * property substitution and merging for a MaterialLayer apply the same operation to its four
 * property slots: diffuse, roughness, glossiness and metalness.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.MaterialLayer
import co.evrivik.avatar.data.MaterialLayerProperty
import co.evrivik.avatar.evaluateProperties

/**
 * For each slot it collects texture, colorMask and mask, in the order diffuse, roughness,
 * glossiness, metalness.
 */
val MaterialLayer.allTextures: List<String>
    get() = mutableListOf<String>().apply {
        diffuse?.let { addAll(it.allTextures) }
        roughness?.let { addAll(it.allTextures) }
        glossiness?.let { addAll(it.allTextures) }
        metalness?.let { addAll(it.allTextures) }
    }

internal fun MaterialLayer.replaceProperties(properties: Map<String, String>): MaterialLayer =
    copy(
        diffuse = diffuse?.replaceProperties(properties),
        roughness = roughness?.replaceProperties(properties),
        glossiness = glossiness?.replaceProperties(properties),
        metalness = metalness?.replaceProperties(properties)
    )

/**
 * The name always comes from `with`; a slot set on only one side is kept, and a slot set on both
 * is merged field by field.
 */
internal fun MaterialLayer.combine(with: MaterialLayer?): MaterialLayer =
    if (with == null)
        this
    else
        MaterialLayer(
            name = with.name,
            diffuse = diffuse?.combine(with.diffuse) ?: with.diffuse,
            roughness = roughness?.combine(with.roughness) ?: with.roughness,
            glossiness = glossiness?.combine(with.glossiness) ?: with.glossiness,
            metalness = metalness?.combine(with.metalness) ?: with.metalness
        )

val MaterialLayerProperty.allTextures: List<String>
    get() = mutableListOf<String>().apply {
        texture?.let { add(it) }
        colorMask?.let { add(it) }
        mask?.let { add(it) }
    }

/**
 * Only one string is evaluated: if color is non-null, value stays untouched; value is evaluated
 * only when color is null.
 */
internal fun MaterialLayerProperty.replaceProperties(properties: Map<String, String>) =
    color?.let { copy(color = evaluateProperties(it, properties)) } ?:
    value?.let { copy(value = evaluateProperties(it, properties)) } ?:
    this

/**
 * Each field prefers the non-null value from `with` and otherwise keeps the receiver's.
 */
internal fun MaterialLayerProperty.combine(with: MaterialLayerProperty?): MaterialLayerProperty =
    if (with == null)
        this
    else
        MaterialLayerProperty(
            texture = with.texture ?: this.texture,
            color = with.color ?: this.color,
            colorMask = with.colorMask ?: this.colorMask,
            value = with.value ?: this.value,
            mask = with.mask ?: this.mask,
            blendMode = with.blendMode ?: this.blendMode,
            invertColor = with.invertColor ?: this.invertColor
        )
