/*
 * Resolves an accessory part against one item's properties. Materials go through replaceProperties
 * with those properties, and each blendshape weight becomes a plain float. Conversions pass
 * through convert(), and every other field is copied as is. LoadedAccessory.load calls this once
 * per part, so all parts see the same item properties.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.AccessoryItem
import co.evrivik.avatar.data.AccessoryPart
import co.evrivik.avatar.data.AccessoryPartType
import co.evrivik.avatar.data.AnimationItem
import co.evrivik.avatar.data.BoneBlendshapeAdjustment
import co.evrivik.avatar.data.ContainerDefinition
import co.evrivik.avatar.data.FloatBlendshapeValue
import co.evrivik.avatar.data.MaterialDefinition
import co.evrivik.avatar.data.PhysicsDefinition
import co.evrivik.avatar.data.PropertyBlendshapeValue
import co.evrivik.math.ComputeExpression

data class LoadedAccessoryPart (
    val container: String,
    val type: AccessoryPartType,
    val modelName: String?,
    val materials: List<MaterialDefinition>?,
    val blendshapes: Map<String, Float>?,
    val blendshapeConversions: Map<String, ComputeExpression>,
    val blendshapeAdjustments: List<String>?,
    val boneAdjustments: List<BoneBlendshapeAdjustment>?,
    val bonePhysics: Map<String, PhysicsDefinition>,
    val childContainers: List<ContainerDefinition>?,
    val animations: List<AnimationItem>?
)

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
