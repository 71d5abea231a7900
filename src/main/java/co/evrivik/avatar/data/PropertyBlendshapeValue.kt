/*
 * A BlendshapeValue subtype that carries only the name of a property.
 */
package co.evrivik.avatar.data

import kotlinx.serialization.Serializable

@Serializable
data class PropertyBlendshapeValue(
    val propertyName: String,
) : BlendshapeValue()
