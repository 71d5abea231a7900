/*
 * Base for GPU texture backends. Construction allocates a GL texture object for the target with
 * clamp-to-edge wrapping and linear filtering. bind connects it to a shader's sampler uniform
 * through a texture unit, and finalize releases it through the supplied synchronize callback.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import co.evrivik.logging.Logger
import co.evrivik.logging.warning

sealed class TextureAndroid(
    protected val target: Int,
    val width: Int,
    val height: Int,
    val mipLevels: Int,
    protected val synchronize: (() -> Unit) -> Unit
) {
    /**
     * Created during construction, so subclass constructors run after the GL object exists and is
     * bound.
     */
    val id = createId(target)

    private companion object {
        fun createId(target: Int): Int {
            // The -1 prefill is what id receives if glGenTextures writes nothing.
            val result = IntArray(1) { -1 }
            GLES30.glGenTextures(1, result, 0)
            val id = result[0]
            // The texture is left bound to target when createId returns, which callers may rely on
            // for uploads.
            GLES30.glBindTexture(target, id)
            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
            // R wrapping is set even for two-dimensional targets.
            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            return id
        }
    }

    open fun bind(program: Program, name: String, slot: Int, sampler: Sampler) {
        // Uniform locations are cached per program; a negative location means the uniform is absent
        val location = program.uniformLocationCache.getOrPut(name) {
            val uniformLocation = GLES30.glGetUniformLocation(program.id, name)
            if (uniformLocation < 0) Logger.warning("Texture $name not found")
            uniformLocation
        }
        // The negative location is cached too, so the warning logs once per program and name.
        if (location < 0) return
        // Texture units are consecutive, so slot 2 selects GL_TEXTURE2.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + slot)
        GLES30.glBindTexture(target, id)
        sampler.bind(slot)
        GLES30.glUniform1i(location, slot)
    }

    protected open fun finalize() {
        // Finalizers run on a garbage collector thread that may lack a GL context, so deletion is
        // handed to synchronize.
        synchronize {
            val result = intArrayOf(id)
            GLES30.glDeleteTextures(1, result, 0)
        }
    }
}
