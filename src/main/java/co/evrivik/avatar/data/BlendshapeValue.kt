/*
 * Declares the sealed blendshape value type, which is either a float or a property name.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * Reading and writing go through BlendshapeValueSerializer instead of generated code.
 */
@Serializable(with = BlendshapeValueSerializer::class)
@JsonSchema.SumType(types = [String::class, Float::class])
sealed class BlendshapeValue
