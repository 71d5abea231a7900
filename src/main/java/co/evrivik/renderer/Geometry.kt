/*
 * Uploads vertex streams, plus an optional index array, into GL buffer objects when built, then
 * draws them with whatever program is passed to draw. Each draw binds every buffer, points the
 * program's matching attributes at it, issues an array or element draw, instanced or not, and then
 * disables those attributes again. The constructors issue GL calls, so they need a current GL
 * context. subGeometry and instanced return views over the same buffers with a different range,
 * topology or instance count. Only the root geometry deletes the buffers, and it does so through
 * the synchronize function.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import android.opengl.GLES30.*
import java.nio.FloatBuffer
import java.nio.IntBuffer

/**
 * Takes buffers that already exist; vertexCount is worked out by the public constructor and copied
 * unchanged into derived views.
 */
class Geometry private constructor(vertexBuffers: Iterable<VertexBuffer>,
                                   indexBuffer: IndexBuffer?,
                                   private val start: Int,
                                   private val count: Int,
                                   private val topology: Topology,
                                   private val vertexCount: Int,
                                   private val instanceCount: Int,
                                   private val synchronize: ((() -> Unit) -> Unit),
                                   private val parentGeometry: Geometry? = null) {

    /**
     * stride is in bytes.
     */
    private class VertexBuffer(val id: Int, val stride: Int, val attributes: Iterable<VertexAttribute>)

    private class IndexBuffer(val id: Int, val indexCount: Int)

    private companion object {
        /**
         * Sizes are in bytes at 4 per float: 12 floats with a stride of 3 give 48 bytes and a
         * 12-byte stride. The new buffer stays bound to GL_ARRAY_BUFFER.
         */
        fun createVertexBuffer(vertexStream: VertexStream): VertexBuffer {
            val size = vertexStream.vertexData.size * 4
            val ids = IntArray(1)
            val buffer = FloatBuffer.wrap(vertexStream.vertexData)
            glGenBuffers(1, ids, 0)
            glBindBuffer(GL_ARRAY_BUFFER, ids[0])
            glBufferData(GL_ARRAY_BUFFER, size, buffer, GL_STATIC_DRAW)
            return VertexBuffer(id = ids[0], stride = vertexStream.strideInFloats * 4, attributes = vertexStream.vertexAttributes)
        }

        /**
         * Indices are stored as 32-bit values, which is why draw uses GL_UNSIGNED_INT and 4-byte
         * offsets.
         */
        fun createIndexBuffer(indices: IntArray): IndexBuffer {
            val size = indices.size * 4
            val ids = IntArray(1)
            val buffer = IntBuffer.wrap(indices)
            glGenBuffers(1, ids, 0)
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ids[0])
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, size, buffer, GL_STATIC_DRAW)
            return IndexBuffer(id = ids[0], indexCount = indices.size)
        }

        fun unbind(attribArrays: Iterable<Int>) {
            attribArrays.forEach {
                glDisableVertexAttribArray(it)
            }
        }
    }

    /**
     * vertexCount is the smallest vertex count over all streams: 12 floats at stride 3 and 10
     * floats at stride 2 give min(4, 5) = 4. It is 0 when there are no streams.
     */
    constructor(vertexStreams: Iterable<VertexStream>, indices: IntArray?, start: Int, count: Int, topology: Topology, synchronize: ((() -> Unit) -> Unit))
            : this(vertexStreams.map { createVertexBuffer(it) }, indices?.let { createIndexBuffer(it) }, start, count, topology, vertexStreams.minOfOrNull { it.vertexData.size / it.strideInFloats } ?: 0, instanceCount = 1, synchronize = synchronize)

    /**
     * A count of -1 makes draw use everything from start to the end.
     */
    constructor(vertexStreams: Iterable<VertexStream>, indices: IntArray?, topology: Topology, synchronize: ((() -> Unit) -> Unit)) : this(vertexStreams, indices, 0, -1, topology, synchronize)

    private val vertexBuffers: Iterable<VertexBuffer> = vertexBuffers
    private val indexBuffer: IndexBuffer? = indexBuffer
    /**
     * Attribute locations are queried once per name and then read from the program's cache. The
     * running offset grows by 4 × dimension for every attribute, including ones the program lacks,
     * so packed attributes keep their positions: with position (3) then uv (2), uv sits at byte
     * 12. A non-negative explicit offset overrides this. Returns the locations it enabled.
     */
    private fun bind(program: Program): Iterable<Int> {
        return vertexBuffers.fold(mutableListOf<Int>()) { accumulator, vertexBuffer ->
            var offset = 0
            accumulator.addAll(vertexBuffer.let { vb ->
                glBindBuffer(GL_ARRAY_BUFFER, vb.id)
                vb.attributes.fold(mutableListOf<Int>()) { accumulator, it ->
                    val location = program.attribLocationCache.getOrPut(it.name, { glGetAttribLocation(program.id, it.name) })
                    if (location >= 0) {
                        glEnableVertexAttribArray(location)
                        glVertexAttribPointer(location, it.dimension, GLES30.GL_FLOAT, false, vb.stride, if (it.offset < 0) offset else it.offset)
                        accumulator.add(location)
                    }
                    offset += 4 * it.dimension
                    accumulator
                }
            })
            accumulator
        }.apply {
            indexBuffer?.let {
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, it.id)
            }
        }
    }

    /**
     * When count <= 0, the range runs to the end: with vertexCount 4, start 1 and count 0, 3
     * vertices are drawn. For indexed draws, start is turned into a byte offset, so start 6 gives
     * 24.
     */
    internal fun draw(program: Program) {
        val attribArrays = bind(program)
        if (indexBuffer == null) {
            if (instanceCount <= 1) {
                glDrawArrays(topology.value, start, if (count <= 0) vertexCount - start else count)
            } else {
                glDrawArraysInstanced(topology.value, start, if (count <= 0) vertexCount - start else count, instanceCount)
            }
        } else {
            if (instanceCount <= 1) {
                glDrawElements(topology.value, if (count <= 0) indexBuffer.indexCount - start else count, GL_UNSIGNED_INT, start * 4)
            } else {
                glDrawElementsInstanced(topology.value, if (count <= 0) indexBuffer.indexCount - start else count, GL_UNSIGNED_INT, start * 4, instanceCount)
            }
        }

        // Disables the arrays enabled by bind so they do not stay enabled for later draws.
        unbind(attribArrays)
    }

    /**
     * parentGeometry always points at the root, even through chains of views. Each view therefore
     * keeps the root reachable, so the root's finalize cannot delete buffers a view still uses.
     */
    fun subGeometry(start: Int, count: Int, topology: Topology): Geometry {
        return Geometry(vertexBuffers, indexBuffer, start, count, topology, vertexCount, instanceCount, synchronize, parentGeometry = parentGeometry ?: this)
    }

    fun instanced(instanceCount: Int): Geometry {
        return Geometry(vertexBuffers, indexBuffer, start, count, topology, vertexCount, instanceCount, synchronize, parentGeometry = parentGeometry ?: this)
    }

    /**
     * finalize runs on a garbage-collector thread, so the deletion is handed to synchronize
     * instead of being done here. The ids are copied out first.
     */
    protected fun finalize() {
        if (parentGeometry == null) {                                       // only delete vertex data on the root geometry instance
            val buffers = vertexBuffers.map { it.id }.toIntArray()
            val indexBuffer = indexBuffer?.id
            synchronize {
                glDeleteBuffers(buffers.size, buffers, 0)
                indexBuffer?.let {
                    glDeleteBuffers(1, intArrayOf(it), 0)
                }
            }
        }
    }
}
