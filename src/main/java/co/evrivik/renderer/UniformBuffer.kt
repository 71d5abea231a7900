/*
 * Uploads a float array once into a GL uniform buffer and attaches it to a named uniform block of
 * a program. Deletion of the buffer goes through the synchronize callback when the object is
 * finalized.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import java.nio.FloatBuffer

class UniformBuffer(data: FloatArray, private val synchronize: ((() -> Unit) -> Unit)) {
    private val id: Int

    init {
        // Byte size is four per float, so 16 floats give 64 bytes.
        val size = data.size * 4
        val ids = IntArray(1)
        val buffer = FloatBuffer.wrap(data)

        GLES30.glGenBuffers(1, ids, 0)
        id = ids[0]
        GLES30.glBindBuffer(GLES30.GL_UNIFORM_BUFFER, id)
        GLES30.glBufferData(GLES30.GL_UNIFORM_BUFFER, size, buffer, GLES30.GL_STATIC_DRAW)
        // Unbinding leaves the uniform buffer target clear, so later buffer calls cannot change
        // this buffer.
        GLES30.glBindBuffer(GLES30.GL_UNIFORM_BUFFER, 0)
    }

    internal fun bind(program: Program, name: String, bindPoint: Int) {
        val index = GLES30.glGetUniformBlockIndex(program.id, name)
        // Block binding and buffer attachment must use the same bindPoint, or the block reads
        // another buffer.
        GLES30.glUniformBlockBinding(program.id, index, bindPoint)
        GLES30.glBindBufferBase(GLES30.GL_UNIFORM_BUFFER, bindPoint, id)
    }

    protected fun finalize() {
        // The garbage collector's finalizer thread calls finalize, so the GL delete goes through
        // synchronize instead of running here.
        synchronize {
            GLES30.glDeleteBuffers(1, intArrayOf(id), 0)
        }
    }
}
