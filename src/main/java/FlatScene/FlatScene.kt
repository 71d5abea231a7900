// flatc 2.0.8 --kotlin output for src/main/flatbuffers/FlatScene.fbs, trimmed to what
// co.evrivik.model.Loader reads; *AsByteBuffer views start at the vector's first element.
package FlatScene

import java.nio.ByteBuffer
import com.google.flatbuffers.Table

/** An absent vector reads as empty. */
private fun ByteBuffer?.sliced(): ByteBuffer = this?.slice() ?: ByteBuffer.allocate(0)

/**
 * Root table of the scene. Accessors read lazily from the shared ByteBuffer on each call, so its
 * bytes must stay unchanged while wrappers from it are in use. Field k sits at vtable offset 4 +
 * 2k (rootNode 4, meshes 6, animations 8). __offset gives 0 when the table omits that field, and
 * every accessor maps that to null, 0 or an empty length.
 */
class Scene : Table() {
    // Points this wrapper at the table at absolute position _i in _bb and returns it, so accessors
    // can bind a fresh wrapper in one expression; every class below does the same.
    fun __assign(_i: Int, _bb: ByteBuffer): Scene { __reset(_i, _bb); return this }
    // A child-table field holds a 4-byte relative offset that __indirect follows. Each call
    // allocates a new Node wrapper.
    val rootNode: Node? get() { val o = __offset(4); return if (o != 0) Node().__assign(__indirect(o + bb_pos), bb) else null }
    // __vector(o) is the address of element 0, and each element is a 4-byte offset. Element j
    // therefore sits at +j*4 (j = 2 reads +8) before __indirect follows it. j must be below
    // meshesLength: nothing checks this, and only reads past the buffer's limit throw.
    fun meshes(j: Int): Mesh? { val o = __offset(6); return if (o != 0) Mesh().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val meshesLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
    fun animations(j: Int): Animation? { val o = __offset(8); return if (o != 0) Animation().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val animationsLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
    companion object {
        /**
         * The first 4 bytes at the buffer's current position hold the root offset, relative to
         * that position: position 0 and a stored 12 put the Scene at byte 12. Setting
         * little-endian order changes the caller's buffer object, and all later reads depend on
         * it.
         */
        fun getRootAsScene(_bb: ByteBuffer): Scene {
            _bb.order(java.nio.ByteOrder.LITTLE_ENDIAN)
            return Scene().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }
    }
}

/**
 * Nodes form a tree through nodes(j) and nodesLength, so a full walk recurses; each node carries
 * its own transform and geometries.
 */
class Node : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Node { __reset(_i, _bb); return this }
    /**
     * __string decodes UTF-8 into a new String on every call.
     */
    val name: String? get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    val transform: Matrix4x4? get() { val o = __offset(6); return if (o != 0) Matrix4x4().__assign(__indirect(o + bb_pos), bb) else null }
    fun geometries(j: Int): Geometry? { val o = __offset(8); return if (o != 0) Geometry().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val geometriesLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
    fun nodes(j: Int): Node? { val o = __offset(10); return if (o != 0) Node().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val nodesLength: Int get() { val o = __offset(10); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * meshIndex is stored inline; an omitted field reads as 0, the same as a stored 0.
 */
class Geometry : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Geometry { __reset(_i, _bb); return this }
    val name: String? get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    val meshIndex: Int get() { val o = __offset(6); return if (o != 0) bb.getInt(o + bb_pos) else 0 }
    val material: Material? get() { val o = __offset(8); return if (o != 0) Material().__assign(__indirect(o + bb_pos), bb) else null }
}

class Material : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Material { __reset(_i, _bb); return this }
    val name: String? get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
}

/**
 * data(j) reads the float at element 0 + j*4 of an inline float vector; an absent vector yields
 * 0.0f for every j.
 */
class Matrix4x4 : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Matrix4x4 { __reset(_i, _bb); return this }
    fun data(j: Int): Float { val o = __offset(4); return if (o != 0) bb.getFloat(__vector(o) + j * 4) else 0.0f }
}

/**
 * One mesh: an index union, per-vertex attribute tables, and optional blendshapes and bone
 * weights, each resolved only when read.
 */
class Mesh : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Mesh { __reset(_i, _bb); return this }
    val indicesType: UByte get() { val o = __offset(4); return if (o != 0) bb.get(o + bb_pos).toUByte() else 0u }
    /**
     * indicesType names which table kind the union holds; indices(obj) points the caller's obj at
     * that table and returns it, or null when absent. __union doesn't check the kind, so obj must
     * be chosen from the type byte. That byte defaults to 0, the FlatBuffers NONE value.
     */
    fun indices(obj: Table): Table? { val o = __offset(6); return if (o != 0) __union(obj, o + bb_pos) else null }
    val vertexData: VertexData? get() { val o = __offset(8); return if (o != 0) VertexData().__assign(__indirect(o + bb_pos), bb) else null }
    fun blendshapes(j: Int): Blendshape? { val o = __offset(10); return if (o != 0) Blendshape().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val blendshapesLength: Int get() { val o = __offset(10); return if (o != 0) __vector_len(o) else 0 }
    fun boneWeights(j: Int): BoneWeights? { val o = __offset(12); return if (o != 0) BoneWeights().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val boneWeightsLength: Int get() { val o = __offset(12); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * dataAsByteBuffer spans dataLength * 2 bytes, two per element, so 3 indices give a 6-byte view.
 */
class ShortIndices : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): ShortIndices { __reset(_i, _bb); return this }
    val dataLength: Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
    /**
     * The view shares bytes with the scene buffer rather than copying them, so it is valid only
     * while that buffer is.
     */
    val dataAsByteBuffer: ByteBuffer get() = __vector_as_bytebuffer(4, 2).sliced()
}

/**
 * data(j) reads 4-byte element j at +j*4 and reinterprets it as unsigned, so a stored -1 reads as
 * 4294967295.
 */
class Indices : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Indices { __reset(_i, _bb); return this }
    fun data(j: Int): UInt { val o = __offset(4); return if (o != 0) bb.getInt(__vector(o) + j * 4).toUInt() else 0u }
    val dataLength: Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * Each attribute is a Vectors3; textureCoords is a vector of them, indexed 0 until
 * textureCoordsLength. Blendshape offsets reuse this layout.
 */
class VertexData : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): VertexData { __reset(_i, _bb); return this }
    val vertices: Vectors3? get() { val o = __offset(4); return if (o != 0) Vectors3().__assign(__indirect(o + bb_pos), bb) else null }
    val normals: Vectors3? get() { val o = __offset(6); return if (o != 0) Vectors3().__assign(__indirect(o + bb_pos), bb) else null }
    val tangents: Vectors3? get() { val o = __offset(8); return if (o != 0) Vectors3().__assign(__indirect(o + bb_pos), bb) else null }
    val bitangents: Vectors3? get() { val o = __offset(10); return if (o != 0) Vectors3().__assign(__indirect(o + bb_pos), bb) else null }
    fun textureCoords(j: Int): Vectors3? { val o = __offset(12); return if (o != 0) Vectors3().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val textureCoordsLength: Int get() { val o = __offset(12); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * Each axis is its own union: xType, yType and zType say which array table x, y and z hold. Axes
 * may therefore use different kinds, and each obj must match its own axis's type byte.
 */
class Vectors3 : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Vectors3 { __reset(_i, _bb); return this }
    val xType: UByte get() { val o = __offset(4); return if (o != 0) bb.get(o + bb_pos).toUByte() else 0u }
    fun x(obj: Table): Table? { val o = __offset(6); return if (o != 0) __union(obj, o + bb_pos) else null }
    val yType: UByte get() { val o = __offset(8); return if (o != 0) bb.get(o + bb_pos).toUByte() else 0u }
    fun y(obj: Table): Table? { val o = __offset(10); return if (o != 0) __union(obj, o + bb_pos) else null }
    val zType: UByte get() { val o = __offset(12); return if (o != 0) bb.get(o + bb_pos).toUByte() else 0u }
    fun z(obj: Table): Table? { val o = __offset(14); return if (o != 0) __union(obj, o + bb_pos) else null }
}

class NonQuantizedArray : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): NonQuantizedArray { __reset(_i, _bb); return this }
    fun data(j: Int): Float { val o = __offset(4); return if (o != 0) bb.getFloat(__vector(o) + j * 4) else 0.0f }
    val dataLength: Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * min and max sit beside a vector of 2-byte elements exposed raw as dataLength * 2 bytes; both
 * floats read 0.0f when absent.
 */
class QuantizedArray16 : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): QuantizedArray16 { __reset(_i, _bb); return this }
    val min: Float get() { val o = __offset(4); return if (o != 0) bb.getFloat(o + bb_pos) else 0.0f }
    val max: Float get() { val o = __offset(6); return if (o != 0) bb.getFloat(o + bb_pos) else 0.0f }
    val dataLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
    val dataAsByteBuffer: ByteBuffer get() = __vector_as_bytebuffer(8, 2).sliced()
}

/**
 * Same fields as QuantizedArray16 but with 1-byte elements, so the view holds exactly dataLength
 * bytes.
 */
class QuantizedArray8 : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): QuantizedArray8 { __reset(_i, _bb); return this }
    val min: Float get() { val o = __offset(4); return if (o != 0) bb.getFloat(o + bb_pos) else 0.0f }
    val max: Float get() { val o = __offset(6); return if (o != 0) bb.getFloat(o + bb_pos) else 0.0f }
    val dataLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
    val dataAsByteBuffer: ByteBuffer get() = __vector_as_bytebuffer(8, 1).sliced()
}

class Blendshape : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Blendshape { __reset(_i, _bb); return this }
    val name: String? get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    val offsets: VertexData? get() { val o = __offset(6); return if (o != 0) VertexData().__assign(__indirect(o + bb_pos), bb) else null }
}

/**
 * indicesAsByteBuffer spans indicesLength * 4 bytes. weights is a union, resolved with weightsType
 * in the same way as the mesh index union.
 */
class BoneWeights : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): BoneWeights { __reset(_i, _bb); return this }
    val boneName: String? get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    val indicesLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
    val indicesAsByteBuffer: ByteBuffer get() = __vector_as_bytebuffer(6, 4).sliced()
    val weightsType: UByte get() { val o = __offset(8); return if (o != 0) bb.get(o + bb_pos).toUByte() else 0u }
    fun weights(obj: Table): Table? { val o = __offset(10); return if (o != 0) __union(obj, o + bb_pos) else null }
    val offsetMatrix: Matrix4x4? get() { val o = __offset(12); return if (o != 0) Matrix4x4().__assign(__indirect(o + bb_pos), bb) else null }
}

/**
 * Channels split into blendshape and node channels, each read by index; durationSeconds reads 0.0f
 * when absent.
 */
class Animation : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): Animation { __reset(_i, _bb); return this }
    val name: String? get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    val durationSeconds: Float get() { val o = __offset(6); return if (o != 0) bb.getFloat(o + bb_pos) else 0.0f }
    fun blendshapeChannels(j: Int): BlendshapeAnimationChannel? { val o = __offset(8); return if (o != 0) BlendshapeAnimationChannel().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val blendshapeChannelsLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
    fun nodeChannels(j: Int): NodeAnimationChannel? { val o = __offset(10); return if (o != 0) NodeAnimationChannel().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val nodeChannelsLength: Int get() { val o = __offset(10); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * targetMeshes(j) reads 4-byte ints inline at +j*4, with no __indirect step, since scalars aren't
 * offsets.
 */
class BlendshapeAnimationChannel : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): BlendshapeAnimationChannel { __reset(_i, _bb); return this }
    fun targetMeshes(j: Int): Int { val o = __offset(4); return if (o != 0) bb.getInt(__vector(o) + j * 4) else 0 }
    val targetMeshesLength: Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
    fun keys(j: Int): BlendshapeKey? { val o = __offset(6); return if (o != 0) BlendshapeKey().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val keysLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * blendshapeIndices uses 2-byte elements at +j*2 and blendshapeWeights uses 1-byte elements at +j,
 * both read as unsigned (a stored byte -1 gives 255). The two vectors carry separate lengths.
 */
class BlendshapeKey : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): BlendshapeKey { __reset(_i, _bb); return this }
    val time: Float get() { val o = __offset(4); return if (o != 0) bb.getFloat(o + bb_pos) else 0.0f }
    fun blendshapeIndices(j: Int): UShort { val o = __offset(6); return if (o != 0) bb.getShort(__vector(o) + j * 2).toUShort() else 0u }
    val blendshapeIndicesLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
    fun blendshapeWeights(j: Int): UByte { val o = __offset(8); return if (o != 0) bb.get(__vector(o) + j * 1).toUByte() else 0u }
    val blendshapeWeightsLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
}

class NodeAnimationChannel : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): NodeAnimationChannel { __reset(_i, _bb); return this }
    val targetNodeName: String? get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    fun positionKeys(j: Int): VectorKey? { val o = __offset(6); return if (o != 0) VectorKey().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val positionKeysLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
    fun rotationKeys(j: Int): VectorKey? { val o = __offset(8); return if (o != 0) VectorKey().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val rotationKeysLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
    fun scaleKeys(j: Int): VectorKey? { val o = __offset(10); return if (o != 0) VectorKey().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val scaleKeysLength: Int get() { val o = __offset(10); return if (o != 0) __vector_len(o) else 0 }
}

/**
 * One timed key type serves position, rotation and scale channels; vector(j) reads float j at
 * +j*4, and gives 0.0f for every j when absent.
 */
class VectorKey : Table() {
    fun __assign(_i: Int, _bb: ByteBuffer): VectorKey { __reset(_i, _bb); return this }
    val time: Float get() { val o = __offset(4); return if (o != 0) bb.getFloat(o + bb_pos) else 0.0f }
    fun vector(j: Int): Float { val o = __offset(6); return if (o != 0) bb.getFloat(__vector(o) + j * 4) else 0.0f }
}
