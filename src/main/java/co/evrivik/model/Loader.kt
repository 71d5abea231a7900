/*
 * Converts a FlatScene buffer into a SceneGraph of ModelNodes carrying meshes, geometries, physics
 * properties and animations. loadModel converts every mesh first, because geometries and
 * blendshape channels refer to meshes by index. It then walks the node tree from the root and
 * attaches animations last. Bone names, skin weight keys and animation targets are all renamed
 * through fullBoneName so they match. Any exception thrown during conversion becomes a Try error.
 */
package co.evrivik.model

import FlatScene.Scene
import co.evrivik.functional.Try
import co.evrivik.io.File
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.renderer.Device
import java.nio.ByteBuffer
import FlatScene.NonQuantizedArray
import FlatScene.QuantizedArray16
import FlatScene.QuantizedArray8
import co.evrivik.functional.all
import co.evrivik.functional.tuple
import co.evrivik.math.Animator
import co.evrivik.math.Mat4
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.math.identity
import com.google.flatbuffers.Table

/**
 * A mesh with more bone weight entries than this keeps its geometry but loses all skinning data.
 */
const val MAX_SKINNING_BONES = 200

/**
 * Fails with a Try error when the bytes can't be read, the scene has no root node, or a conversion
 * step throws. A missing physics bone is only logged.
 */
fun File.loadModel(device: Device, bonePhysics: Map<String, PhysicsProperties>): Try<SceneGraph> =
        readAllBytes().flatMap { data ->
            val sourcePath = path.baseName()  //For error reporting strings
            val scene = Scene.getRootAsScene(ByteBuffer.wrap(data))
            if (scene.rootNode == null) return@flatMap Try.error("The file $sourcePath does not contain any geometry")
            val loader = Loader(sourcePath, device, bonePhysics)
            try {
                // Meshes are converted in file order, so a mesh's list position equals the index
                // that geometries and blendshape channels store. A null mesh entry aborts the
                // load.
                val models = (0 until scene.meshesLength).map {i ->
                    scene.meshes(i)?.let { loader.convertMesh(it, loader.meshName(i)) }
                            ?: throw Exception("Could not find mesh $i in file $sourcePath")
                }
                val sceneGraph = loader.convertNode(scene.rootNode!!, models)

                val animations = loader.convertAnimations(scene, models)
                // The graph returned by addAnimations, not sceneGraph, is both checked and
                // returned.
                val finalGraph = sceneGraph.addAnimations(animations)

                //Check bones physics here
                bonePhysics.keys.forEach { bone ->
                    if (finalGraph[bone].isEmpty()) {
                        // A configured physics bone that is missing from the model is reported,
                        // but the load still succeeds.
                        Logger.error("Physics bone $bone not found in model $sourcePath")
                    }
                }
                Try.Value(finalGraph)
            } catch (e: Exception) {
                // This also catches the null assertions on animation data, so those end as a Try
                // error too.
                Try.Error(e)
            }
        }

/**
 * Converts FlatScene data format into a typical 3D model object representation.
 */
class Loader(private val fileName: String, private val device: Device, private val bonePhysics: Map<String, PhysicsProperties>) {
    /**
     * File hero and bone Spine give hero:Spine. Node bone names, skin weight keys and node
     * animation targets all go through this.
     */
    fun fullBoneName(boneName: String) = "${fileName}:$boneName"
    /**
     * There is no separator, e.g. index 2 in file hero gives heroMesh2.
     */
    fun meshName(index: Int) = "${fileName}Mesh$index"

    fun convertMatrix(m: FlatScene.Matrix4x4): Mat4 {
        // The 16 stored floats are read in order and then transposed, so the file's layout is the
        // transpose of what Mat4's constructor takes.
        return Mat4(FloatArray(16) { m.data(it) }).transposed()
    }

    /**
     * Returns an empty table of the tagged union type for the FlatBuffers union accessor to fill.
     * dequantize then dispatches on its runtime class.
     */
    fun arrayByType(type: UByte): Table {
        // 1 = non-quantized floats, 2 = 16-bit quantized, 3 = 8-bit quantized
        return when(type.toInt()) {
            1 -> NonQuantizedArray()
            2 -> QuantizedArray16()
            3 -> QuantizedArray8()
            else -> {
                throw Exception("Unknown array type $type")
            }
        }
    }

    fun dequantize8(a: FlatScene.QuantizedArray8): FloatArray {
        val res = FloatArray(a.dataLength)
        // With min -1 and max 1, mul is 2/255, so byte 0 gives -1 and byte 255 gives 1.
        val mul = (a.max - a.min) * (1.0f / 255)
        val plus = a.min
        val b = a.dataAsByteBuffer
        for (idx in 0 until a.dataLength) {
            // Masking with 0xff makes a signed byte -1 count as 255.
            res[idx] = (b[idx].toInt() and 0xff) * mul + plus
        }
        return res
    }

    fun dequantize16(a: FlatScene.QuantizedArray16): FloatArray {
        val res = FloatArray(a.dataLength)
        // The same linear mapping over 65535 steps: 0 gives min and 65535 gives max.
        val mul = (a.max - a.min) * (1.0f / 65535)
        val plus = a.min
        val b = a.dataAsByteBuffer
        for (idx in 0 until a.dataLength) {
            // Each value takes two bytes, low byte first, e.g. bytes 0x34, 0x12 give 0x1234 =
            // 4660. The result is never negative.
            res[idx] = (((b[idx * 2 + 0].toInt() and 0xff) or ((b[idx * 2 + 1].toInt() and 0xff) shl 8)) and 0xffff) * mul + plus
        }
        return res
    }

    fun dequantizeFloat(a: FlatScene.NonQuantizedArray): FloatArray {
        val res = FloatArray(a.dataLength)
        for (idx in 0 until a.dataLength) {
            res[idx] = a.data(idx)
        }
        return res
    }

    /**
     * A null table means the field was absent. Callers either throw or skip the entry.
     */
    fun dequantize(a: Table?): FloatArray? {
        return when(a) {
            is FlatScene.QuantizedArray8 -> dequantize8(a)
            is FlatScene.QuantizedArray16 -> dequantize16(a)
            is FlatScene.NonQuantizedArray -> dequantizeFloat(a)
            null -> null
            else -> {
                throw Exception("Unsupported array type ${a::class.simpleName}")
            }
        }
    }

    /**
     * Interleaves three separate coordinate arrays, e.g. x=[1,2], y=[3,4], z=[5,6] become
     * [1,3,5,2,4,6]. A null Vectors3 yields null, so optional attributes stay optional.
     */
    fun convertVectors(a: FlatScene.Vectors3?, name: String): FloatArray? {
        if (a == null) {
            return null
        }
        val x = dequantize(a.x(arrayByType(a.xType)))
            ?: throw Exception("File $fileName corrupted, x coordinates missing for $name")
        val y = dequantize(a.y(arrayByType(a.yType)))
            ?: throw Exception("File $fileName corrupted, y coordinates missing for $name")
        val z = dequantize(a.z(arrayByType(a.zType)))
            ?: throw Exception("File $fileName corrupted, z coordinates missing for $name")

        // With unequal lengths, interleaving would run past y or z or leave values unfilled.
        if (x.size != y.size || x.size != z.size) {
            throw Exception("File corrupted, coordinates don't have equal size: x=${x.size}, y=${y.size}, z=${z.size}")
        }

        val result = FloatArray(x.size * 3)
        for (idx in x.indices) {
            result[idx * 3 + 0] = x[idx]
            result[idx * 3 + 1] = y[idx]
            result[idx * 3 + 2] = z[idx]
        }

        return result
    }

    /**
     * Texture coordinate sets, vertices and normals are required and throw when absent. Tangents
     * and bitangents may be null.
     */
    fun convertVertexData(d: FlatScene.VertexData, name: String, baseVertices: FloatArray?): VertexData {
        val textureCoords = Array(d.textureCoordsLength) {
            convertVectors(d.textureCoords(it), "$name.textureCoords[$it]")
            ?: throw Exception("File ${fileName} corrupted: $name.textureCoords[${it}] is null")
        }

        val vertices = convertVectors(d.vertices, "$name.vertices")
            ?: throw Exception("File $fileName corrupted, $name.vertices is null")
        // For blendshapes, baseVertices is given and the vertex values are offsets, so the box is
        // built from the base points and the offsets together. Otherwise it is built from the
        // points alone.
        var boundingBox = if (baseVertices != null) {
            BoundingBox.fromFlatPointsAndOffsets(baseVertices, vertices)
        } else {
            BoundingBox.fromFlatPoints(vertices)
        }
        val normals = convertVectors(d.normals, "$name.normals") ?: throw Exception("File $fileName corrupted, $name.normals is null")
        val tangents = convertVectors(d.tangents, "$name.tangents")
        val bitangents = convertVectors(d.bitangents, "$name.bitangents")

        return VertexData(vertices, normals, textureCoords, tangents, bitangents, boundingBox)
    }

    /**
     * Reads unsigned little-endian 16-bit indices, so bytes 0xFF, 0xFF give 65535 rather than -1.
     */
    fun convertIndices(indices: FlatScene.ShortIndices?): IntArray? {
        if (indices == null) {
            return null
        }
        val result = IntArray(indices.dataLength)
        val b = indices.dataAsByteBuffer
        for (idx in 0 until indices.dataLength) {
            result[idx] = (((b[idx * 2 + 0].toInt() and 0xff) or ((b[idx * 2 + 1].toInt() and 0xff) shl 8)) and 0xffff)
        }
        return result
    }

    /**
     * The 32-bit variant, which convertMesh uses when indicesType is not 1.
     */
    fun convertIndices(indices: FlatScene.Indices?): IntArray? {
        if (indices == null) {
            return null
        }
        val result = IntArray(indices.dataLength)
        for (idx in 0 until indices.dataLength) {
            result[idx] = indices.data(idx).toInt()
        }
        return result
    }

    /**
     * Blendshapes without a name or offsets are skipped. Only the text after the last dot is kept,
     * e.g. Body.smile becomes smile. When two shapes share a short name, the later data is kept at
     * the first one's position in the insertion-ordered map.
     */
    fun convertBlendshapes(mesh: FlatScene.Mesh, name: String, baseVertices: FloatArray): Map<String, VertexData> {
        val blendshapes = LinkedHashMap<String, VertexData>()
        for (idx in 0 until mesh.blendshapesLength) {
            val b = mesh.blendshapes(idx) ?: continue
            var n = b.name ?: continue
            val offsets = b.offsets ?: continue
            if (n.contains('.')) {
                n = n.split('.').last()
            }
            blendshapes[n] = convertVertexData(offsets, "$name.blendshapes[${n}]", baseVertices)
        }
        return blendshapes
    }

    /**
     * Weights are keyed by fullBoneName so they match the node bone names built in convertNode.
     * Entries lacking a bone name, weights or an offset matrix are dropped without notice.
     */
    fun convertBoneWeights(mesh: FlatScene.Mesh, name: String): Map<String, BoneWeights> {
        val weights = HashMap<String, BoneWeights>()
        // Over the limit, the whole mesh gets an empty map rather than a truncated set of bones.
        if (mesh.boneWeightsLength > MAX_SKINNING_BONES) {
            Logger.error("Number of skinning bones ${mesh.boneWeightsLength} exceeds maximum of $MAX_SKINNING_BONES in mesh ${name} of model ${fileName}, ignoring skinning data")
            return weights
        }
        for (idx in 0 until mesh.boneWeightsLength) {
            val w = mesh.boneWeights(idx) ?: continue
            val boneName = w.boneName ?: continue
            val indices = IntArray(w.indicesLength)
            val indicesBuffer = w.indicesAsByteBuffer
            // Vertex indices are 32-bit little-endian, four bytes per entry.
            for (idx in 0 until indices.size) {
                indices[idx] =
                    (indicesBuffer[idx * 4 + 0].toInt() and 0xff) or
                    ((indicesBuffer[idx * 4 + 1].toInt() and 0xff) shl 8) or
                    ((indicesBuffer[idx * 4 + 2].toInt() and 0xff) shl 16) or
                    ((indicesBuffer[idx * 4 + 3].toInt() and 0xff) shl 24)
            }
            val dequantizedWeights = dequantize(w.weights(arrayByType(w.weightsType))) ?: continue
            val offsetMatrix = w.offsetMatrix ?: continue

            weights[fullBoneName(boneName)] = BoneWeights(
                dequantizedWeights,
                indices,
                convertMatrix(offsetMatrix)
            )
        }
        return weights
    }

    /**
     * The index type decides whether 16- or 32-bit indices are read. A null combined result
     * reports the mesh as corrupted. Blendshapes are built against the base vertices converted
     * just before them.
     */
    fun convertMesh(m: FlatScene.Mesh, name: String): ModelMesh {
        return (all(tuple(
            // indices type 1 stores 16-bit indices, anything else 32-bit ones
            when (m.indicesType.toInt()) {
                1 -> convertIndices((m.indices(FlatScene.ShortIndices())) as FlatScene.ShortIndices?)
                else -> convertIndices((m.indices(FlatScene.Indices())) as FlatScene.Indices?)
            },
            m.vertexData
        ))?.applyTo { indices: IntArray, vertexData: FlatScene.VertexData ->
            val v = convertVertexData(vertexData, name, null)
            ModelMesh(name, indices, v, convertBlendshapes(m, name, v.vertices), convertBoneWeights(m, name), device)
        } ?: throw Exception("File ${fileName} corrupted, mesh ${name} has null indices or vertex data"))
    }

    fun convertMaterial(m: FlatScene.Material?): String? {
        return m?.name
    }

    fun convertGeometry(g: FlatScene.Geometry, meshes: List<ModelMesh>): ModelGeometry {
        val name = g.name ?: throw Exception("Geometry does not have any name specified")
        if (g.meshIndex >= meshes.size) {
            throw Exception("Geometry $name references non-existent mesh ${g.meshIndex}")
        }
        val mesh = meshes[g.meshIndex]
        val material = convertMaterial(g.material)
        return ModelGeometry(name, mesh, material)
    }

    /**
     * A node uses its own bonePhysics entry, looked up by plain node name, or else its parent's
     * resolved properties, so settings cascade down a subtree. If neither exists and the parent's
     * bone name contains static, built-in defaults apply: a ball joint with angle limit 1.0 and
     * stiffness 0 when the name also contains gravity, or 0.1 otherwise. All other nodes get null.
     */
    fun convertPhysicsProperties(
        name: String,
        parentPhysicsProperties: PhysicsProperties?,
        parentBoneName: String?
    ): PhysicsProperties? {
        val physicsPropertiesByName = bonePhysics.get(name)
        val physicsProperties = physicsPropertiesByName ?: parentPhysicsProperties
        return if (physicsProperties == null) {
            if (parentBoneName?.contains("static") == true) {
                if (parentBoneName.contains("gravity")) {
                    PhysicsProperties(Joint.Ball(1.0f, 0.000f), 0.001f, 0.01f, true)
                } else {
                    PhysicsProperties(Joint.Ball(1.0f, 0.1f), 0f, 0.01f, true)
                }
            } else {
                null
            }
        } else {
            physicsProperties
        }
    }

    /**
     * Builds the graph depth first. The root starts a new SceneGraph and every other node is added
     * under previous's node. Each child call returns the graph that seeds the next sibling's call,
     * so the result holds the whole subtree.
     */
    fun convertNode(
        n: FlatScene.Node,
        meshes: List<ModelMesh>,
        previous: Pair<ModelNode, SceneGraph>? = null
    ): SceneGraph {
        val nodeName = n.name ?: throw Exception("Node does not have any name specified")
        var transform: Transform? = null
        val nodeTransform = n.transform
        if (nodeTransform != null) {
            val m = convertMatrix(nodeTransform)
            // A matrix within 1e-5 of identity, measured as the length of the difference, leaves
            // the transform null.
            if ((m - identity).length() > 1e-5f) {
                // Set the transform only if it is non-trivial
                transform = Transform(m)
            }
        }

        val geometries = mutableListOf<ModelGeometry>()

        for (idx in 0 until n.geometriesLength) {
            geometries += convertGeometry(n.geometries(idx) ?: throw Exception("Node $nodeName geometry $idx is null"), meshes)
        }

        val remappedBoneName = fullBoneName(nodeName)

        // Passes the parent's already resolved properties and bone name, so inheritance sees
        // values computed for ancestors.
        val physicsProperties = convertPhysicsProperties(nodeName, previous?.first?.physicsProperties, previous?.first?.boneName)
        val node = ModelNode(remappedBoneName, nodeName, fileName, geometries, transform, physicsProperties)
        var graph = previous?.let { (parent, parentGraph) -> parentGraph.addChild(parent, node) } ?: SceneGraph(node)
        for (idx in 0 until n.nodesLength) {
            graph = convertNode(n.nodes(idx) ?: throw Exception("Node $nodeName child $idx is null"), meshes, Pair(node, graph))
        }
        return graph
    }

    /**
     * Blendshape names come from the first target mesh, or from mesh 0 when the channel lists no
     * targets. The factory maps key indices onto those names.
     */
    fun convertBlendshapeAnimation(animation: FlatScene.BlendshapeAnimationChannel, meshes: List<ModelMesh>): BlendshapeAnimation {
        val blendshapeNames = meshes[if (animation.targetMeshesLength > 0) animation.targetMeshes(0) else 0].blendshapes.keys.toList()
        val factory = AnimationBlendshapes.Factory(blendshapeNames)

        val targetMeshes = (0 until animation.targetMeshesLength).map { idx -> meshes[animation.targetMeshes(idx)] }
        return BlendshapeAnimation(
            targetMeshes.map { it.name },
            (0 until animation.keysLength).map { idx ->
                val key = animation.keys(idx)!!
                val time = key.time
                // Indices are read as unsigned 16-bit values. Weights are unsigned bytes scaled to
                // [0, 1], e.g. 128 gives about 0.502.
                val blendshapes = factory.create(
                    (0 until key.blendshapeIndicesLength).map { key.blendshapeIndices(it).toInt() and 0xffff },
                    (0 until key.blendshapeWeightsLength).map { (key.blendshapeWeights(it).toInt() and 0xff) / 255.0f }
                )
                Animator.Key(
                    time,
                    blendshapes
                )
            }
        )
    }

    fun convertNodeAnimation(animation: FlatScene.NodeAnimationChannel): NodeAnimation {
        // A missing target name or key throws and fails the whole load.
        val name = fullBoneName(animation.targetNodeName!!)
        return NodeAnimation(
            name,
            (0 until animation.positionKeysLength).map {
                val key = animation.positionKeys(it)!!
                Animator.Key(key.time, Vec3(key.vector(0), key.vector(1), key.vector(2)))
            },
            (0 until animation.rotationKeysLength).map {
                val key = animation.rotationKeys(it)!!
                Animator.Key(key.time, Quaternion(key.vector(0), key.vector(1), key.vector(2), key.vector(3)))
            },
            (0 until animation.scaleKeysLength).map {
                val key = animation.scaleKeys(it)!!
                Animator.Key(key.time, Vec3(key.vector(0), key.vector(1), key.vector(2)))
            }
        )
    }

    /**
     * An unnamed animation is named after its index, e.g. the third one becomes animation2.
     */
    fun convertAnimation(animation: FlatScene.Animation, index: Int, meshes: List<ModelMesh>): Animation {
        return Animation(
            fileName,
            animation.name ?: "animation$index",
            animation.durationSeconds,
            (0 until animation.blendshapeChannelsLength).map { idx ->
                convertBlendshapeAnimation(animation.blendshapeChannels(idx)!!, meshes)
            },
            (0 until animation.nodeChannelsLength).map { idx ->
                convertNodeAnimation(animation.nodeChannels(idx)!!)
            }
        )
    }

    fun convertAnimations(scene: Scene, meshes: List<ModelMesh>): List<Animation> {
        return (0 until scene.animationsLength).map { idx -> convertAnimation(scene.animations(idx)!!, idx, meshes) }
    }

    private companion object {
        /**
         * A single identity matrix shared by convertNode's transform check.
         */
        val identity = Mat4.identity()
    }
}
