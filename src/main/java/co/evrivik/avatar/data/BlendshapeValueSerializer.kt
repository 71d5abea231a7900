package co.evrivik.avatar.data

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

object BlendshapeValueSerializer: KSerializer<BlendshapeValue> {
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("co.evrivik.avatar.data.BlendshapeValue", PolymorphicKind.SEALED) {}

    // A value is either a plain float or the name of a property
    override fun deserialize(decoder: Decoder): BlendshapeValue {
        // The JSON value is read once: a number becomes a float, anything else a property name.
        val value = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
        return value.floatOrNull?.let { FloatBlendshapeValue(it) } ?: PropertyBlendshapeValue(value.content)
    }

    override fun serialize(encoder: Encoder, value: BlendshapeValue) {
        // Writes bare values with no type tag, matching what deserialize accepts.
        when(value) {
            is FloatBlendshapeValue -> encoder.encodeFloat(value.value)
            is PropertyBlendshapeValue -> encoder.encodeString(value.propertyName)
        }
    }
}
