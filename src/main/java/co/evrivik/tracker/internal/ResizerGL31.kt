/*
 * Scales a camera frame held in an external OpenGL texture down to a fixed-size float buffer,
 * using a GLES 3.1 compute shader. The constructor builds the shader program, looks up its
 * uniforms, creates the shader storage buffer (SSBO) the shader writes into, and records the
 * thread it runs on. resize checks that it is called on that same thread, then copyCamTexToSsbo
 * binds the texture and SSBO, sets the uniforms, runs the shader and maps the SSBO for reading.
 * The float view of the mapped SSBO goes to the callback and is unmapped right after the callback
 * returns. Shader compile errors and GL errors are only logged; failed program creation, program
 * linking or SSBO allocation throws.
 */
package co.evrivik.tracker.internal

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES31
import android.util.Log
import co.evrivik.async.threadId
import co.evrivik.tracker.OpenGLTexture
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Must be constructed on a thread with a current GLES 3.1 context, because init issues GL calls
 * and pins glThreadId to that thread.
 */
class ResizerGL31(
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val targetChannels: Int
): ResizerImpl {
    private val TAG = "OpenGLResizer"

    private val FLOAT_SIZE_BYTES = 4

    private val cropRect: FloatArray = floatArrayOf(0f, 0f, 1f, 1f)

    private val glThreadId: Long = threadId()

    private val camToSsboProgId: Int
    private val transformShaderUniformHandle: Int
    private val cropRectShaderUniformHandle: Int
    private val outputSsboId: Int
    private val targetTexture: Int
    private val outputData: ByteBuffer

    init {
        camToSsboProgId = createShaderProgram_TexToSsbo(targetWidth, targetHeight)
        transformShaderUniformHandle = GLES20.glGetUniformLocation(camToSsboProgId, "transform")
        cropRectShaderUniformHandle = GLES20.glGetUniformLocation(camToSsboProgId, "cropRect")
        // Holds targetChannels floats per output pixel; for example, 224x224 with 3 channels gives
        // 224*224*3*4 = 602112 bytes.
        outputSsboId = createSSBO(targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES)
        checkGlError("uniform bindings")

        targetTexture = createTexture(targetWidth, targetHeight)
        checkGlError("texture creation")

        outputData = ByteBuffer.allocateDirect(targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES)
    }

    private fun checkGlThread() {
        // The GL context is current only on the constructing thread, so any other caller gets a
        // plain Exception.
        if (threadId() != glThreadId) {
            throw Exception("Resizer invoked from non-GL thread")
        }
    }

    private fun createSSBO(ssboSize: Int): Int {
        val outputBuffers = IntArray(1)
        GLES31.glGenBuffers(1, outputBuffers, 0)
        val outputSsboId = outputBuffers[0]

        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, outputSsboId)

        // A name of 0 means glGenBuffers produced no buffer object, so there is nothing to
        // allocate.
        if (outputSsboId == 0) {
            throw RuntimeException("cannot create SSBO.")
        }

        // Passing null allocates uninitialised storage; GL_STATIC_READ is only a usage hint for
        // the driver.
        GLES31.glBufferData(
            GLES31.GL_SHADER_STORAGE_BUFFER,
            ssboSize,
            null,
            GLES31.GL_STATIC_READ
        )
        val buffSize = intArrayOf(0)
        GLES31.glGetBufferParameteriv(
            GLES31.GL_SHADER_STORAGE_BUFFER,
            GLES31.GL_BUFFER_SIZE,
            buffSize,
            0
        )
        // A size mismatch is printed but not thrown, so construction goes on with the smaller
        // buffer.
        if (buffSize[0] != ssboSize) {
            val msg = "cannot create SSBO with needed size $ssboSize, got ${buffSize[0]}."
            println(msg)
        }

        // Unbinding keeps later buffer calls from acting on this SSBO by accident.
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)

        return outputSsboId
    }

    /**
     * Allocates an empty RGB texture of width x height with linear filtering and repeat wrapping,
     * and returns its handle.
     */
    private fun createTexture(width: Int, height: Int): Int {
        val textureHandles = IntArray(1)
        GLES20.glGenTextures(1, textureHandles, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0])
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT
        );
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT
        );
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR
        );
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR
        );
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
            width, height, 0,
            GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null
        )
        return textureHandles[0]
    }

    /**
     * Returns 0 if the shader cannot be created, or if it fails to compile; on a compile failure
     * the info log is written out and the shader is deleted first.
     */
    fun loadShader(shaderType: Int, source: String): Int {
        var shader = GLES20.glCreateShader(shaderType)
        if (shader != 0) {
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader $shaderType:")
                Log.e(TAG, GLES20.glGetShaderInfoLog(shader))
                GLES20.glDeleteShader(shader)
                shader = 0
            }
        }
        return shader
    }

    /**
     * The target size is baked into the shader source, so each program serves one output size.
     * Each invocation writes one pixel: it flips v, maps uv into the crop (xy offset, zw size),
     * applies the transform and writes RGB at 3*(y*width+x). For example, with width 100, pixel
     * (5,2) lands at 615.
     */
    private fun createShaderProgram_TexToSsbo(targetWidth: Int, targetHeight: Int): Int {
        // Compute shader sampling the external camera texture into RGB floats in the SSBO
        val computeShader: Int = loadShader(
            GLES31.GL_COMPUTE_SHADER, "   #version 310 es\n" +
                    "   #extension GL_OES_EGL_image_external_essl3: enable\n" +
                    "   precision mediump float;\n" +
                    "   layout(local_size_x = 8, local_size_y = 8) in;\n" +
                    "   layout(binding = 0) uniform samplerExternalOES in_data; \n" +
                    "   layout(location = 1) uniform mat4x4 transform; \n" +
                    "   layout(location = 2) uniform vec4 cropRect; \n" +
                    "   layout(std430) buffer;\n" +
                    "   layout(binding = 2) buffer Input { float elements[]; } out_data;\n" +
                    "   void main() {\n" +
                    "     ivec2 gid = ivec2(gl_GlobalInvocationID.xy);\n" +
                    "     if (gid.x >= " + targetWidth + " || gid.y >= " + targetHeight + ") return;\n" +
                    "     vec2 uv = vec2(gl_GlobalInvocationID.xy) / vec2(" + targetWidth + ".0, " + targetHeight + ".0);\n" +
                    "     uv.y = 1.0 - uv.y;\n" +
                    "     uv = uv * cropRect.zw + cropRect.xy;\n" +
                    "     uv = (transform * vec4(uv, 1.0, 1.0)).xy;\n" +
                    "     vec4 pixel = texture (in_data, uv);\n" +
                    "     int idx = 3 * (gid.y * $targetWidth + gid.x);\n" +
                    "     out_data.elements[idx + 0] = pixel.x;\n" +
                    "     out_data.elements[idx + 1] = pixel.y;\n" +
                    "     out_data.elements[idx + 2] = pixel.z;\n" +
                    "   }"
        )

        // A program id of 0 means creation failed, so there is nothing to attach or link.
        val camTexToSsboProgram = GLES31.glCreateProgram()
        if (camTexToSsboProgram == 0) {
            Log.i(TAG, "shader - cannot create program")
            throw RuntimeException("shader - cannot create program")
        }
        GLES31.glAttachShader(camTexToSsboProgram, computeShader)
        checkGlError("glAttachShader")
        GLES31.glLinkProgram(camTexToSsboProgram)
        val params = IntArray(1)
        GLES31.glGetProgramiv(
            camTexToSsboProgram,
            GLES31.GL_LINK_STATUS,
            params,
            0
        )
        // A failed link throws with the program log, so a resizer never exists without a usable
        // program.
        if (params[0] == 0) {
            val msg = "shader - link error - log: " +
                    GLES31.glGetProgramInfoLog(camTexToSsboProgram)
            Log.i(TAG, msg)
            throw RuntimeException(msg)
        }

        return camTexToSsboProgram
    }

    private fun copyCamTexToSsbo(textureId: Int,
                                 transform: FloatArray,
                                 cropRect: FloatArray,
                                 onBufferAvailable: (FloatBuffer) -> Unit) {

        // Matches the SSBO size from init, so the range binding and the mapping cover the whole
        // buffer.
        val numBytes = targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES

        GLES31.glBindTexture(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            textureId
        )
        // glBindBufferRange also binds the SSBO to the generic GL_SHADER_STORAGE_BUFFER target,
        // which glMapBufferRange below relies on.
        GLES31.glBindBufferRange(
            GLES31.GL_SHADER_STORAGE_BUFFER,
            2,
            outputSsboId,
            0,
            numBytes
        ) // 2 = "binding = 2" in the shader

        GLES31.glUseProgram(camToSsboProgId)
        checkGlError("glUseProgram")
        // Uniforms apply to the current program, so they must be set after glUseProgram.
        GLES20.glUniformMatrix4fv(transformShaderUniformHandle, 1, false, transform, 0)
        GLES20.glUniform4fv(cropRectShaderUniformHandle, 1, cropRect, 0)

        // Work groups are 8x8, matching local_size 8x8 in the shader, and their count is rounded up:
        // a width of 100 takes 13 groups, and the shader skips the columns past 99.
        GLES31.glDispatchCompute((targetWidth + 7) / 8, (targetHeight + 7) / 8, 1)
        checkGlError("glDispatchCompute")

        // Makes the shader's writes to the SSBO visible to the mapping read that follows.
        GLES31.glMemoryBarrier(GLES31.GL_BUFFER_UPDATE_BARRIER_BIT)

        var mapped: Buffer? = GLES31.glMapBufferRange(
            GLES31.GL_SHADER_STORAGE_BUFFER,
            0,
            numBytes,
            GLES31.GL_MAP_READ_BIT
        )

        // If mapping fails or does not give a ByteBuffer, the callback is skipped without notice
        // and nothing is unmapped.
        if (mapped != null) {
            if (mapped is ByteBuffer) {
                // The floats were written in the GPU's native layout, so the view must use native
                // byte order to decode them.
                mapped.order(ByteOrder.nativeOrder())
                mapped.rewind()
                val outBuffer = mapped.asFloatBuffer()

                onBufferAvailable(outBuffer)
                // After unmapping, the FloatBuffer given to the callback must not be used, so
                // callers have to copy anything they keep.
                GLES31.glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER)
            }
        }

        // Unbinding the texture and SSBO leaves no state set for other GL users on this thread.
        GLES31.glBindTexture(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            0
        )

        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)
    }

    override fun resize(sourceTexture: OpenGLTexture,
                        cropRect: Rect,
                        onBufferAvailable: (FloatBuffer) -> Unit) {
        // The thread check runs inside the locked block, so a wrong-thread call throws from within
        // it.
        sourceTexture.locked {

            checkGlThread()

            // The shader reads the four crop floats as x, y offset followed by z, w size in
            // texture coordinates.
            copyCamTexToSsbo(
                sourceTexture.id,
                sourceTexture.transform,
                cropRect.toFloatArray(),
                onBufferAvailable
            )
        }
    }

    /**
     * Only logs; glGetError returns one error flag per call, so a single check may leave other
     * flags unread.
     */
    private fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "$op: glError $error")
        }
    }
}
