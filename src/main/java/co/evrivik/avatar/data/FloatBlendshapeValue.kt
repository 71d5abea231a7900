/*
 * Wraps a single float as a serializable BlendshapeValue variant.
 */
package co.evrivik.avatar.data

import kotlinx.serialization.Serializable

@Serializable
data class FloatBlendshapeValue(val value: Float) : BlendshapeValue()
