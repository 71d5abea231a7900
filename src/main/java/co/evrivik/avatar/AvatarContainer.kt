/*
 * Builds and rebuilds the per-bone avatar containers that hold the accessory parts and animations
 * aimed at one named container. A container starts empty from its definition, and
 * replaceAccessoriesAndAnimations returns a new instance instead of mutating this one. That call
 * gathers the models to draw and, for every geometry involved, the list of material definitions
 * that apply to it. convertMaterials then folds each list into one material.
 * computeOffsetAndScaleFromBlendshapes turns live blendshape weights into a bone offset and scale,
 * using the adjustment the container was created with.
 */
package co.evrivik.avatar

import co.evrivik.avatar.data.AccessoryPartType
import co.evrivik.avatar.data.ContainerDefinition
import co.evrivik.avatar.data.MaterialDefinition
import co.evrivik.avatar.data_ext.LoadedAccessory
import co.evrivik.avatar.data_ext.LoadedAccessoryPart
import co.evrivik.avatar.data_ext.LoadedAvatarAnimation
import co.evrivik.avatar.data_ext.LoadedBoneBlendshapeAdjustment
import co.evrivik.avatar.data_ext.combine
import co.evrivik.functional.flazy
import co.evrivik.math.Vec3
import co.evrivik.math.plus
import co.evrivik.model.ModelGeometry
import co.evrivik.model.ModelNode
import co.evrivik.model.SceneGraph

/**
 * Instances are immutable. Name, bone, limit, rendering order and adjustment are carried unchanged
 * into every rebuilt copy.
 */
class AvatarContainer private constructor(
        val name: String,
        val boneName: String,
        private val accessoryLimit: Int,
        private val renderingOrder: Int?,
        private val adjustment: LoadedBoneBlendshapeAdjustment?,
        val accessories: List<LoadedAccessory>,
        val animations: List<LoadedAvatarAnimation>,
        val models: List<SceneGraph>,
        val materials: Map<ModelGeometry, MaterialDefinition?>,
) {

    /**
     * A missing target node name makes the bone the container's own name, and a missing accessory
     * limit means no limit.
     */
    constructor(definition: ContainerDefinition, adjustment: LoadedBoneBlendshapeAdjustment?, sceneGraph: SceneGraph, headNode: ModelNode): this(
            name = definition.name,
            boneName = definition.targetNodeName ?: definition.name,
            accessoryLimit = definition.accessoryLimit ?: Int.MAX_VALUE,
            renderingOrder = definition.renderingOrder,
            adjustment = adjustment,
            accessories = emptyList(),
            animations = emptyList(),
            models = emptyList(),
            materials = emptyMap(),
    )

    /**
     * Merges the blendshape maps of every part aimed at this container. A key declared by several
     * parts keeps the value from the last part in accessory order.
     */
    val blendshapesFromAccessories: Map<String, Float> by flazy {
        this.accessories.flatMap { it.parts }.filter { it.container == this.name }.flatMap { (it.blendshapes ?: emptyMap()).entries }.map { it.key to it.value }.toMap()
    }

    // Child containers declared by all accessory parts targeting this container.
    val childContainers: List<ContainerDefinition> by flazy {
        this.accessories.flatMap { it.parts }.filter { it.container == this.name }.flatMap { it.childContainers ?: emptyList() }
    }

    fun replaceAccessoriesAndAnimations(newAccessories: List<LoadedAccessory>, modelLibrary: Map<String, SceneGraph>, newAnimations: List<LoadedAvatarAnimation>, sceneGraph: SceneGraph, headNode: ModelNode): AvatarContainer {
        // Parts are filtered to this container first, then cut to the limit in accessory order.
        // For example, with a limit of 2 and three matching parts, only the first two are used.
        val allParts = newAccessories.flatMap { it.parts }.filter { it.container == this.name }.let {
            if (it.size <= this.accessoryLimit) it else it.subList(0, this.accessoryLimit)
        }

        // The bone node's geometries are entered with empty lists, so they appear in the result
        // even when no material targets them; they then map to null.
        val node = bone(sceneGraph) ?: headNode
        val newModels = mutableListOf<SceneGraph>()
        val materialsPerGeometry = HashMap<ModelGeometry, MutableList<MaterialDefinition>>()
        node.geometries.forEach { geometry ->
            materialsPerGeometry.getOrPut(geometry) { mutableListOf() }
        }

        // Parts with no model name, or whose model is not in the library, are skipped. A material
        // with a null target applies to every geometry of the part's model; otherwise it applies
        // only to geometries whose material name matches.
        allParts.forEach { part ->
            val model = part.modelName?.let { modelLibrary[it] } ?: return@forEach
            val geometries = model.geometryNodes.flatMap { it.geometries }
            newModels.add(model)
            geometries.forEach { geometry ->
                materialsPerGeometry.getOrPut(geometry) { mutableListOf() }
                (part.materials ?: emptyList()).forEach { materialPerGeometry ->
                    if (materialPerGeometry.targetMaterialName != geometry.material &&
                            materialPerGeometry.targetMaterialName != null) {
                        return@forEach
                    }
                    materialsPerGeometry[geometry]!!.add(materialPerGeometry)
                }
            }
        }
        // In a second pass, material-type parts also apply their materials to every geometry
        // collected so far. This includes the bone node's geometries and the models of other
        // parts, and it uses the same target-name matching.
        allParts.forEach { part ->
            val materials = part.materials
            if (materials == null || materials.isEmpty() || part.type != AccessoryPartType.material) {
                return@forEach
            }
            materialsPerGeometry.keys.forEach { geometry ->
                materials.forEach { materialPerGeometry ->
                    if (materialPerGeometry.targetMaterialName != geometry.material &&
                            materialPerGeometry.targetMaterialName != null) {
                        return@forEach
                    }
                    materialsPerGeometry[geometry]!!.add(materialPerGeometry)
                }
            }
        }

        // Only animations whose source names this container are used. Their materials are appended
        // after the accessory materials, so they are combined last.
        newAnimations.forEach { animation ->
            if (animation.sourceAnimation.targetContainer != this.name) {
                return@forEach
            }

            val materialsDefinitions = animation.sourceAnimation.materials
            val geometries = animation.model.geometryNodes.flatMap { it.geometries }
            newModels.add(animation.model)

            geometries.forEach { geometryNode ->
                materialsDefinitions.forEach { materialPerGeometry ->
                    if (materialPerGeometry.targetMaterialName != geometryNode.material &&
                            materialPerGeometry.targetMaterialName != null) {
                        return@forEach
                    }
                    // Unlike the accessory pass, an animation geometry enters the map only when at
                    // least one of its materials matches it.
                    materialsPerGeometry.getOrPut(geometryNode) { mutableListOf() }
                    materialsPerGeometry[geometryNode]!!.add(materialPerGeometry)
                }
            }
        }

        return AvatarContainer(
                name = this.name,
                boneName = this.boneName,
                accessoryLimit = this.accessoryLimit,
                renderingOrder = this.renderingOrder,
                adjustment = this.adjustment,
                accessories = newAccessories,
                animations = newAnimations,
                models = newModels,
                materials = convertMaterials(materialsPerGeometry),
        )
    }

    /**
     * When several nodes share the bone name, the last one found is used.
     */
    fun bone(graph: SceneGraph): ModelNode? {
        return graph.get(boneName).lastOrNull()
    }

    /**
     * Each list is folded left with combine in insertion order, so [a, b, c] becomes
     * a.combine(b).combine(c). An empty list yields null. The container's rendering order is
     * filled in only when the combined material has none of its own.
     */
    private fun convertMaterials(materials: Map<ModelGeometry, List<MaterialDefinition>>): Map<ModelGeometry, MaterialDefinition?> {
        return materials.map {
            var single: MaterialDefinition? = null
            if (it.value.isEmpty()) {
                single = null
            } else {
                single = it.value[0]
                for (m in it.value.subList(1, it.value.size)) {
                    single = single!!.combine(m)
                }
                if (renderingOrder != null && single!!.renderingOrder == null) {
                    single = single!!.copy(renderingOrder = renderingOrder)
                }
            }
            it.key to single
        }.toMap()
    }

    override fun toString(): String {
        return "Container[name=$name, bone=$boneName]"
    }

    /**
     * Returns (null, null) when there is no adjustment. Blendshape keys missing from the
     * adjustment tables are ignored.
     */
    fun computeOffsetAndScaleFromBlendshapes(bs: Map<String, Float>): Pair<Vec3?, Vec3?> {
        val adjustment = this.adjustment ?: return null to null
        var totalOffset: Vec3 = Vec3.zero
        var totalScale: Vec3 = Vec3.one
        for ((bsKey, valueBs) in bs) {
            // Offsets add up linearly with the weight. For example, an offset of (0, 1, 0) at
            // weight 0.5 adds (0, 0.5, 0).
            val offsetForKey = adjustment.offsetsPerBlendshape[bsKey]?.times(valueBs)
            offsetForKey?.let {
                totalOffset += it
            }
            val scaleForKey = adjustment.scalePerBlendshape[bsKey]
            scaleForKey?.let {
                // Each scale is blended from identity by the weight and then multiplied in. For
                // example, a stored scale of 1.2 at weight 0.5 contributes a factor of 1.1.
                totalScale =  totalScale * (1.0f + (scaleForKey - 1.0f) * valueBs)
            }
        }
        // A result within 1e-8 of identity (zero offset, unit scale) is reported as null.
        return (if (totalOffset.length() < 1.0e-8) null else totalOffset) to (if ((totalScale - Vec3.one).length() < 1.0e-8) null else totalScale)
    }
}
