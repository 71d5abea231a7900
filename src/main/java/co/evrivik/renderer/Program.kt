/*
 * Builds and owns a GL program from a vertex and a fragment source, found by appending .vert and
 * .frag to locatorBase. At construction each source is fetched through shaderProvider, compiled
 * via runInGl and then linked, and any failure throws. The per-program location caches are kept
 * for callers, uniformNames queries the active uniforms, and finalize hands deletion to
 * synchronize.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import co.evrivik.functional.Try
import co.evrivik.functional.tuple
import co.evrivik.logging.Logger
import co.evrivik.logging.warning
import co.evrivik.system.numberedLines

class Program(
    internal val locatorBase: String,
    shaderProvider: (String) -> String,
    runInGl: (() -> Int) -> Try<Int>,
    private val synchronize: (() -> Unit) -> Unit
) {

    companion object {
        /**
         * types and extensions are paired by index, so their order must stay aligned.
         */
        val types = arrayOf(GLES30.GL_VERTEX_SHADER, GLES30.GL_FRAGMENT_SHADER)
        val extensions = arrayOf(".vert", ".frag")


        fun compileShader(type: Int, shaderCode: String, locator: String): Int {
            val shaderId = GLES30.glCreateShader(type)
            GLES30.glShaderSource(shaderId, shaderCode)
            GLES30.glCompileShader(shaderId)
            val compileStatus = intArrayOf(-1)
            GLES30.glGetShaderiv(shaderId, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
            // The thrown message carries the GL info log and the source with numbered lines, so
            // the failing line can be found.
            if (compileStatus[0] != GLES30.GL_TRUE) {
                throw Exception(
                    "Shader compilation of \"" + locator + "\" failed with \n" + GLES30.glGetShaderInfoLog(
                        shaderId
                    ) + "\nShader code:\n" + shaderCode.numberedLines(3)
                )
            }
            return shaderId
        }

        fun createProgram(shaders: IntArray, locator: String): Int {
            val programId = GLES30.glCreateProgram()
            shaders.forEach {
                GLES30.glAttachShader(programId, it)
            }
            GLES30.glLinkProgram(programId)
            // GL defers freeing an attached shader until it is detached or the program is deleted,
            // so this only releases the separate shader handles.
            shaders.forEach {
                GLES30.glDeleteShader(it)
            }
            val linkStatus = intArrayOf(-1)
            GLES30.glGetProgramiv(programId, GLES30.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] != GLES30.GL_TRUE) {
                throw Exception(
                    "Program linking of \"" + locator + "\" failed with \n" + GLES30.glGetProgramInfoLog(
                        programId
                    )
                )
            }
            return programId
        }
    }

    internal val uniformLocationCache: HashMap<String,Int> = hashMapOf()
    internal val attribLocationCache: HashMap<String,Int> = hashMapOf()

    /**
     * Each runInGl result is unwrapped with getOrThrow, so a failed compile throws before linking
     * is attempted.
     */
    internal val id = types.zip(extensions).map { (type, extension) ->
        val locator = locatorBase + extension
        tuple(type, locator, shaderProvider(locator))
    }.map { (type, locator, shaderCode) ->
        runInGl { compileShader(type, shaderCode, locator) }.getOrThrow()
    }.run {
        runInGl { createProgram(toIntArray(), locatorBase) }.getOrThrow()
    }

    val uniformNames: List<String>
        get() {
            val uniformCountData = intArrayOf(0)
            GLES30.glGetProgramiv(id, GLES30.GL_ACTIVE_UNIFORMS, uniformCountData, 0)
            // If the query raised a GL error, the method logs a warning and returns an empty list
            // instead of reading the count.
            val errorCode = GLES30.glGetError()
            if (errorCode != GLES30.GL_NO_ERROR) {
                Logger.warning("Could not get uniforms for program #$id: $errorCode")
                return listOf()
            }
            // Names longer than this 128-byte buffer are cut short, because only length[0] bytes
            // are decoded.
            val buffer = ByteArray(128)
            val length = intArrayOf(0)
            val size = intArrayOf(0)
            val type = intArrayOf(0)
            return (0 until uniformCountData[0]).map {
                GLES30.glGetActiveUniform(id, it, buffer.size, length, 0, size, 0, type, 0, buffer, 0)
                String(buffer, 0, length[0])
            }
        }

    /**
     * Finalization runs on the garbage collector's thread, so deletion goes through synchronize
     * instead of calling GL directly.
     */
    protected fun finalize() {
        synchronize {
            GLES30.glDeleteProgram(id)
        }
    }
}
