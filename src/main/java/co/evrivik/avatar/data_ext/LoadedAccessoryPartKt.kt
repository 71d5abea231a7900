@file:JvmName("LoadedAccessoryPartKt")

package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.AccessoryItem
import co.evrivik.avatar.data.AccessoryPart
import co.evrivik.avatar.data.FloatBlendshapeValue
import co.evrivik.avatar.data.PropertyBlendshapeValue

/**
 * Resolves property references against this item. Fields other than materials, blendshapes and
 * conversions are copied unchanged.
 */
fun AccessoryPart.load(item: AccessoryItem) =
    LoadedAccessoryPart(
        container,
        type,
        modelName,
        materials.map { it.replaceProperties(item.properties) },
        blendshapes.mapValues { (_, bv) ->
            when (bv) {
                is FloatBlendshapeValue -> bv.value
                is PropertyBlendshapeValue -> {
                    // a missing or non-numeric property value counts as 0
                    item.properties[bv.propertyName]?.toFloatOrNull() ?: 0f
                }
            }
        },
        blendshapeConversions.convert(),
        blendshapeAdjustments,
        boneAdjustments,
        bonePhysics,
        childContainers,
        animations)
