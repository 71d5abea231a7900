/*
 * Builds a renderable avatar scene from a loaded avatar matrix and turns material definitions into
 * materials. The constructor's init block runs in a fixed order: it builds the base hierarchy,
 * then the containers, which need that hierarchy, then the scene graph and material library, which
 * both come from the containers. After that, computeTransforms maps blendshape weights, scale,
 * rotation and position to per-node matrices. createMaterial resolves each material channel as
 * texture, then value, then default, and blends any layers on top, using parseColor for color
 * strings.
 */
package co.evrivik.avatar

import co.evrivik.avatar.data.MaterialDefinition
import co.evrivik.avatar.data_ext.LoadedAvatarAnimation
import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.avatar.data_ext.combine
import co.evrivik.avatar.data_ext.convert
import co.evrivik.avatar.rendering.MapBasedInstancingConfigLibrary
import co.evrivik.avatar.rendering.MapBasedMaterialLibrary
import co.evrivik.avatar.rendering.Material
import co.evrivik.functional.Tuple3
import co.evrivik.functional.flazy
import co.evrivik.functional.tuple
import co.evrivik.math.ComputeExpression
import co.evrivik.math.Mat4
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.math.scale
import co.evrivik.math.toMat4
import co.evrivik.math.translate
import co.evrivik.model.GraphNode
import co.evrivik.model.ModelGeometry
import co.evrivik.model.ModelNode
import co.evrivik.model.SceneGraph
import co.evrivik.model.Transform
import co.evrivik.system.Cache
import co.evrivik.system.StrongWeakCache
import co.evrivik.system.SynchronizedCache
import kotlin.math.tan
import co.evrivik.avatar.data.MaterialLayer
import co.evrivik.avatar.data.MaterialLayerProperty
import co.evrivik.avatar.rendering.BlendMode
import co.evrivik.avatar.rendering.BlendingLayer
import co.evrivik.math.Col
import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Texture

/**
 * Only Factory can construct this, so all scenes from one factory share that factory's material
 * cache.
 */
class AvatarScene private constructor(
    val materialCache: Cache<MaterialDefinition, Material>,
    val matrix: LoadedAvatarMatrix,
    fieldOfViewRadians: Float
) {

    class Factory {
        /**
         * The SynchronizedCache wrapper lets scenes created by this factory read and fill one
         * shared cache of materials keyed by definition.
         */
        private val materialCache: Cache<MaterialDefinition, Material> =
            SynchronizedCache(StrongWeakCache<MaterialDefinition, Material>(16, 64))
        fun create(matrix: LoadedAvatarMatrix, fieldOfViewRadians: Float) =
            AvatarScene(materialCache, matrix, fieldOfViewRadians)
    }


    val avatarTransformNode: GraphNode
    val animationNoRotationNode: GraphNode
    private val containers: Map<String, AvatarContainer>

    val sceneGraph: SceneGraph
    val materialLibrary: MapBasedMaterialLibrary
    val instancingConfigLibrary: MapBasedInstancingConfigLibrary

    val animations: Map<String, LoadedAvatarAnimation>
    val blendshapeConversions: Map<String, ComputeExpression>

    init {
        // createHierarchy returns the graph together with the two graph nodes that
        // computeTransforms later targets by name.
        val (hierarchy, avatarTransform, animationNoRotation) = createHierarchy(matrix, fieldOfViewRadians)
        avatarTransformNode = avatarTransform
        animationNoRotationNode = animationNoRotation

        containers = createContainers(matrix, hierarchy)

        sceneGraph = buildScene(containers, hierarchy)
        materialLibrary = createMaterialLibrary(matrix, containers.values)
        instancingConfigLibrary = MapBasedInstancingConfigLibrary(mapOf())
        // Animations are keyed by their source name, and toMap keeps the last animation when two
        // share a name.
        animations = matrix.animations.map { it.sourceAnimation.name to it }.toMap()

        // The avatar model's conversions go in first and each accessory part's are added after, so
        // putAll lets a part replace an avatar conversion of the same name, and later parts
        // replace earlier ones.
        blendshapeConversions = HashMap<String, ComputeExpression>().also { map ->
            map.putAll(matrix.avatarModel.blendshapeConversions.convert())
            matrix.accessories.forEach {
                it.parts.forEach {
                    map.putAll(it.blendshapeConversions)
                }
            }
        }
    }

    /**
     * Merges every container's blendshape values; for a duplicate key, toMap keeps the value from
     * the last container in iteration order.
     */
    val blendshapesFromAccessories: Map<String, Float> by flazy {
        containers.values
            .flatMap { it.blendshapesFromAccessories.entries }
            .map { it.key to it.value }
            .toMap()
    }

    /**
     * Container definitions are the avatar model's plus every accessory part's child containers,
     * with a null list treated as empty. Each container gets the bone adjustment whose target bone
     * name matches its name; if two adjustments share a target, the last one is used. associateBy
     * keeps the last container for a duplicate name.
     */
    private fun createContainers(matrix: LoadedAvatarMatrix, hierarchy: SceneGraph) = matrix.let { matrix ->
        val containerDefs =
            matrix.avatarModel.containers +
                    matrix.accessories.flatMap { it.parts }.flatMap { it.childContainers ?: listOf() }

        val adjustmentsByName = matrix.boneBlendshapeAdjustments.map { it.targetBoneName to it }.toMap()

        containerDefs
            .map { container ->
                AvatarContainer(container, adjustmentsByName[container.name], hierarchy, matrix.headNode)
                        .replaceAccessoriesAndAnimations(matrix.accessories, matrix.models, matrix.animations, hierarchy, matrix.headNode)
            }.associateBy { it.name }

    }

    /**
     * The avatar geometry is attached under a new root, and the screen and animation_no_rotation
     * nodes are then added as its siblings. The two lookups use !! and take the first match, so
     * they throw if either node is missing from the built graph.
     */
    private fun createHierarchy(
        matrix: LoadedAvatarMatrix,
        fieldOfViewRadians: Float
    ): Tuple3<SceneGraph, GraphNode, GraphNode> {

        var hierarchy = SceneGraph(ModelNode(
            name = "Avatar Root",
            boneName = "Avatar Root",
            modelName = ""))

        // With a field of view of 90 degrees, tan(0.785) is 1 and half the size is 0.1, so the
        // screen node sits at z = -(0.1 / 1) - 0.1 = -0.2.
        val screenBone = createScreenBone(fieldOfViewRadians, 0.2f)
        val animationNoRotationNode = createAnimationNoRotationNode()

        hierarchy = hierarchy.addChildGraphs(hierarchy.rootModelNode, listOf(matrix.avatarGeometry))
            .addChildren(hierarchy.rootModelNode, listOf(screenBone, animationNoRotationNode))


        val avatarTransformNode = hierarchy.get(matrix.avatarGeometry.rootModelNode)!![0]
        val animationNoRotationGraphNode = hierarchy.get(animationNoRotationNode)!![0]

        return tuple(hierarchy, avatarTransformNode, animationNoRotationGraphNode)
    }

    // Moves the screen node back so that an object of avatarSize fits within the field of view.
    private fun createScreenBone(fieldOfViewRadians: Float, avatarSize: Float): ModelNode = (tan(fieldOfViewRadians * 0.5f).let {
        (avatarSize * 0.5f).let { avatarSize ->
            Vec3(0f, 0f, -(avatarSize / it) - avatarSize)
        }
    }).let { pos ->
        ModelNode(
            name = "screen",
            boneName = "screen",
            modelName = "",
            transform = Transform(Mat4.translate(pos)))
    }

    /**
     * Has no transform of its own; computeTransforms gives it the scale and translation without
     * the rotation.
     */
    private fun createAnimationNoRotationNode(): ModelNode {
        return ModelNode(
            name = "animation_no_rotation",
            boneName = "animation_no_rotation",
            modelName = "")
    }

    /**
     * Containers with the most child containers are attached first. Because bone(curr) searches
     * the graph built so far, this order decides which bones already exist when each container is
     * placed. A container whose bone is not found is attached under the head node.
     */
    private fun buildScene(containers: Map<String, AvatarContainer>, it: SceneGraph) = containers.values
            .sortedByDescending { it.childContainers.size }
            .fold(it) { curr, el ->
                curr.addChildGraphs(el.bone(curr) ?: matrix.headNode, el.models)
            }

    /**
     * Materials are merged per geometry. A second definition for the same geometry is combined
     * onto the first, and a null definition is skipped only when nothing is stored yet. Each
     * merged definition is then fetched from the shared cache or created on a miss, and
     * Material.DEFAULT is used if the cache yields null.
     */
    private fun createMaterialLibrary(matrix: LoadedAvatarMatrix, containers: Collection<AvatarContainer>) =
        containers.flatMap { it.materials.entries }
            .fold(HashMap<ModelGeometry, MaterialDefinition>())  { map, mm ->
                val existing = map[mm.key]
                if (existing != null) {
                    map[mm.key] = existing.combine(mm.value)
                } else {
                    mm.value?.let { map[mm.key] = it }
                }
                map
            }.mapValues { materialDef ->
                materialCache.get(materialDef.value) {
                    createMaterial(materialDef.value, matrix.textures)
                } ?: Material.DEFAULT
            }.let { MapBasedMaterialLibrary(it) }


    /**
     * Containers whose blendshapes give neither a position nor a scale are skipped. For the rest,
     * the matrix is scale times translation, with one and zero used for the missing part. The
     * bone's own transform is multiplied in front of it, and the result is assigned to every graph
     * node of that bone, or to the container's boneName if the bone is not in the graph. toMap
     * keeps the last entry for a duplicate name.
     */
    private fun computeOffsetsAndScalesForBones(blendshapes: Map<String, Float>): Map<String, Mat4> {
        return containers.values.mapNotNull { container ->
            container.computeOffsetAndScaleFromBlendshapes(blendshapes).let { (pos, scale) ->
                if (pos != null || scale != null) {
                    val ss = scale ?: Vec3.one
                    var transform = Mat4.scale(ss).mul(Mat4.translate(pos ?: Vec3.zero))
                    val bone = container.bone(sceneGraph) ?: matrix.headNode
                    val bt = bone.transform?.matrix
                    if (bt != null) {
                        transform = bt.mul(transform)
                    }
                    sceneGraph[bone]?.let {
                        it.map { bone: GraphNode -> bone.name to transform }
                    } ?: listOf(container.boneName to transform)
                } else null }
        }.flatten().toMap()
    }

    /**
     * Builds scale times translation; the no-rotation node gets that matrix, and the avatar node
     * gets it premultiplied by the rotation. Because the bone offsets come first in the +, these
     * two entries replace any bone entry with the same name.
     */
    fun computeTransforms(blendshapes: Map<String, Float>, scale: Vec3, rotation: Quaternion, pos: Vec3) = scale.let { s ->
        Mat4.scale(s)
            .mul(Mat4.translate(pos))
            .let { transformMat4 ->
                    rotation.toMat4()
                        .mul(transformMat4)
                        .let { rotatedTransformMat4 ->
                            mapOf(
                                    animationNoRotationNode.name to transformMat4,
                                    avatarTransformNode.name to rotatedTransformMat4)
                            }.let { transforms ->
                                computeOffsetsAndScalesForBones(blendshapes) + transforms } } }
}


internal fun createMaterial(
    def: MaterialDefinition,
    textures: Map<String, Texture>,
): Material {

    fun colorProperty(
        texKey: String?,
        color: String?,
        textures: Map<String, Texture>
    ): Material.Property<Col> {
        // A missing key, or a key with no texture, falls back to the color string; an absent or
        // unparsable color gives white.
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
        // The default is returned unchanged unless at least one layer supplies a property for this
        // channel.
        if (layers.isEmpty()) {
            return default
        }
        val extractedLayers = layers.mapNotNull(layerColor)
        if (extractedLayers.isEmpty()) {
            return default
        }

        return Material.Property.FromBlending(
            default,
            extractedLayers.map {
                // The Boolean is the invert default the extractor chose. It is true only for
                // glossiness layers that stand in for roughness, and a layer's own invertColor
                // overrides it.
                val (layer, invertColorDefault) = it
                // The color comes from color or else value, with white if parsing fails. The
                // texture falls back to white, and the mask comes from colorMask, then mask, then
                // 1. BlendMode.valueOf throws IllegalArgumentException for a name that is not a
                // constant, and an absent name means SrcOver.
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
        // A texture wins over the value, and a key not found in textures falls through to the
        // value. invert maps a value v to 1 - v, so 0.3 becomes 0.7.
        if (texKey != null) {
            textures[texKey]?.let { return Material.Property.FromTexture(it, invert) }
        }
        if (floatValue != null) {
            return Material.Property.FromValue(if (invert) 1f - floatValue else floatValue)
        }
        return default
    }

    // Unset flags mean depth testing with Less and depth writes on; only readsDepth = false
    // switches the test to Always.
    val depthStencilConfig = DepthStencilConfig(
        if (def.readsDepth ?: true) CompareFunc.Less else CompareFunc.Always,
        depthWrite = def.writesDepth ?: true
    )

    val baseColor = colorProperty(def.diffuseTexture, def.color, textures)
    // Roughness comes from its texture, then its value, then the glossiness texture inverted, and
    // finally 1.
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
    // With neither a transparency texture nor a value, the material gets a null alpha rather than
    // a default.
    val alpha = if(def.transparencyTexture!=null||def.transparency!=null){
        floatProperty(def.transparencyTexture, def.transparency, Material.Property.FromValue(0f), textures, invert = false)
    } else null

    // The environment texture is preferred over the reflective texture.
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

/**
 * Trims the input, then treats a plain number as a red-only color: "0.5" gives Col(0.5, 0, 0).
 * Otherwise it strips one optional '#' and reads the first six hex digits as RGB, ignoring
 * anything after them. For example, "#FF8000AA" gives r=255, g=128, b=0.
 */
fun parseColor(value: String?, defaultValue: Col = Col(255, 255, 255)): Col {
    if (value == null) return defaultValue

    val trimmed = value.trim()

    // Single float value, stored in the red channel
    trimmed.toFloatOrNull()?.let { f -> return Col(f, 0f, 0f) }

    // Hex
    val hex = trimmed.removePrefix("#")
    // Fewer than six characters, or any pair that is not valid hex, returns the default instead of
    // throwing.
    if(hex.length<6) return defaultValue
    val r = hex.substring(0, 2).toIntOrNull(16) ?: return defaultValue
    val g = hex.substring(2, 4).toIntOrNull(16) ?: return defaultValue
    val b = hex.substring(4, 6).toIntOrNull(16) ?: return defaultValue

    return Col(r, g, b)
}
