/*
 * Resamples an external texture into a fixed-size RGB framebuffer on the GPU and hands the pixels
 * to a callback as floats. The constructor compiles and links the shaders, looks up uniform and
 * attribute locations, uploads the quad and texture-coordinate vertex buffers, and attaches a
 * target texture to a framebuffer, so it must run with a current GL context. Each resize draws one
 * full-viewport quad that samples the source through its crop and transform. It then reads the
 * result back as bytes, and native code widens those bytes into the float buffer the callback
 * receives.
 */
package co.evrivik.tracker.internal

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLU
import android.util.Log
import co.evrivik.tracker.OpenGLTexture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * targetChannels sizes only the float output. The readback always holds three bytes per pixel.
 */
class ResizerGL20(private val targetWidth: Int,
                  private val targetHeight: Int,
                  private val targetChannels: Int): ResizerImpl {

    private val TAG = "OpenGLResizer20"
    /**
     * Texture coordinates are flipped vertically, then scaled by the crop's zw and offset by its
     * xy, and only then multiplied by the source transform as (s, t, 1, 1). Example: crop (0.25,
     * 0.25, 0.5, 0.5) maps coordinate 0 to 0.25 and 1 to 0.75, so the middle half of the source is
     * sampled.
     */
    private val VERTEX_SHADER = "" +
            "attribute vec2 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "uniform mat4 u_xform;\n" +
            "uniform vec4 u_cropRect;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(vPosition, 0.0, 1.0);\n" +
            "  v_texCoord = a_texCoord;\n" +
            "  v_texCoord.y = 1.0 - v_texCoord.y;\n" +
            "  v_texCoord = (v_texCoord * u_cropRect.zw + u_cropRect.xy);\n" +
            "  v_texCoord = (u_xform * vec4(v_texCoord, 1.0, 1.0)).xy;\n" +
            "}\n"
    /**
     * Both zero-weighted terms add nothing, so the output colour is exactly the sampled external
     * texture.
     */
    private val FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES s_texture;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = 0.0 * vec4(1.0, 0.0, 0.0, 1.0) + 0.0 * vec4(v_texCoord.x, v_texCoord.y, 1.0, 1.0) + texture2D(s_texture, v_texCoord);\n" +
            "}\n"
    /**
     * Vertex i here pairs with vertex i of QUAD_VERTICES, so clip corner (-1,-1) gets texture
     * coordinate (0,0) and corner (1,1) gets (1,1).
     */
    private val TEXTURE_VERTICES = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 1f,
        1f, 1f,
        1f, 0f,
        0f, 0f
    )
    private val QUAD_VERTICES = floatArrayOf(
        -1f, -1f,
        -1f, +1f,
        +1f, +1f,
        +1f, +1f,
        +1f, -1f,
        -1f, -1f
    )

    companion object {
        // Runs once when the class is initialized, before any instance can call the external
        // byteImageToFloatImage.
        init {
            // Load JNI library
            System.loadLibrary("evrivik-jni")
        }
    }

    private val FLOAT_SIZE_BYTES = 4
    private val cropRect: FloatArray = floatArrayOf(0f, 0f, 1f, 1f)

    private val programId: Int
    private val uniformTextureHandle: Int
    private val attributeTexCoordHandle: Int
    private val attributePositionHandle: Int
    private val uniformTransformHandle: Int
    private val uniformCropRectHandle: Int
    private val targetTexture: Int
    private val targetFbo: Int
    /**
     * Holds three bytes per pixel to match the GL_RGB/GL_UNSIGNED_BYTE readback. For example,
     * 224x224 gives 150,528 bytes.
     */
    private val readbackData: ByteBuffer
    /**
     * Holds one four-byte float per channel per pixel, so 224x224x3 gives 602,112 bytes. Both
     * buffers are reused on every resize, which means the next call overwrites data the previous
     * callback received.
     */
    private val outputData: ByteBuffer

    init {
        // The vertex data goes into direct, native-order buffers so that glBufferData can read it.
        val textureBuffer = ByteBuffer.allocateDirect(TEXTURE_VERTICES.size * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
        textureBuffer.put(TEXTURE_VERTICES).position(0)
        val vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.size * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
        vertexBuffer.put(QUAD_VERTICES).position(0)

        programId = createShaderProgram(targetWidth, targetHeight)
        uniformTextureHandle = GLES20.glGetUniformLocation(programId, "s_texture")
        attributeTexCoordHandle = GLES20.glGetAttribLocation(programId, "a_texCoord")
        attributePositionHandle = GLES20.glGetAttribLocation(programId, "vPosition")
        uniformTransformHandle = GLES20.glGetUniformLocation(programId, "u_xform")
        uniformCropRectHandle = GLES20.glGetUniformLocation(programId, "u_cropRect")
        checkGlError("uniform bindings")

        targetTexture = createTexture(targetWidth, targetHeight)
        checkGlError("texture creation")

        GLES20.glUseProgram(programId)
        // These attribute pointers are set only here. resize re-enables the attributes but never
        // rebinds their buffers, so it relies on this context state staying unchanged.
        createBuffer(textureBuffer, attributeTexCoordHandle)
        createBuffer(vertexBuffer, attributePositionHandle)

        // createFramebuffer leaves the new framebuffer bound and only logs an incomplete status;
        // it does not throw.
        targetFbo = createFramebuffer(targetTexture)

        readbackData = ByteBuffer.allocateDirect(targetWidth * targetHeight * 3).order(ByteOrder.nativeOrder())
        outputData = ByteBuffer.allocateDirect(targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder())
    }

    /**
     * Uploads limit() floats into a new array buffer, for example 12 floats as 48 bytes. It then
     * points the attribute at that buffer as tightly packed pairs of floats from offset 0. The
     * buffer stays bound to GL_ARRAY_BUFFER afterwards.
     */
    private fun createBuffer(buffer: FloatBuffer, handle: Int) {
        val bufferSize = buffer.limit() * FLOAT_SIZE_BYTES
        val buffers: IntArray = IntArray(1)
        GLES20.glGenBuffers(1, buffers, 0)
        checkGlError("glGenBuffers")
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize, buffer, GLES20.GL_STATIC_DRAW)
        checkGlError("glBufferData")

        GLES20.glEnableVertexAttribArray(handle)
        checkGlError("glEnableVertexAttribArray")

        // Set the vertex position and texcoord attributes
        GLES20.glVertexAttribPointer(handle, 2, GLES20.GL_FLOAT, false, 0, 0)
        checkGlError("glVertexAttribPointer")
    }

    /**
     * Allocates uninitialised RGB storage that serves only as a render target. Linear minification
     * without mipmaps keeps the texture complete. It stays bound to GL_TEXTURE_2D on return.
     */
    private fun createTexture(width: Int, height: Int): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])

        // Set basic parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
        return textures[0]
    }

    private fun createFramebuffer(fboTexture: Int): Int {
        val fbos = IntArray(1)
        GLES20.glGenFramebuffers(1, fbos, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[0])

        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
            fboTexture, 0
        )

        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Cannot create framebuffer, status=$status")
        }
        return fbos[0]
    }

    // Compiles a shader of the given type; returns 0 on failure
    private fun loadShader(shaderType: Int, source: String): Int {
        // On a compile failure the shader object is deleted before 0 is returned.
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
        } else {
            Log.e(TAG, "Could not create shader " + shaderType)
        }
        return shader
    }

    /**
     * Failure to create or link the program throws. A compile failure only yields 0 from
     * loadShader, and here it surfaces through the attach error checks and the link status.
     */
    private fun createShaderProgram(targetWidth: Int, targetHeight: Int): Int {
        var program: Int
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        program = GLES20.glCreateProgram()
        if (program == 0) {
            checkGlError("glCreateProgram")
            val message = "shader - cannot create program $program"
            Log.i(TAG, message)
            throw RuntimeException(message)
        }
        GLES20.glAttachShader(program, vertexShader)
        checkGlError("glAttachShader")
        GLES20.glAttachShader(program, fragmentShader)
        checkGlError("glAttachShader")
        GLES20.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == 0) {
            val message = "shader - link error - log: " + GLES20.glGetProgramInfoLog(program)
            Log.i(TAG, message)
            throw RuntimeException(message)
        }
        return program
    }

    /**
     * Both buffers are rewound so the native conversion receives them at position 0.
     */
    private fun copyCamTexToOutput(pixelBuffer: ByteBuffer, outputBuffer: ByteBuffer) {
        pixelBuffer.rewind()
        outputBuffer.rewind()
        byteImageToFloatImage(pixelBuffer, outputBuffer)
    }

    override fun resize(sourceTexture: OpenGLTexture,
              cropRect: Rect,
              onBufferAvailable: (buffer: FloatBuffer) -> Unit) {
        // All GL work, including the callback, happens inside sourceTexture.locked.
        sourceTexture.locked {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFbo)
            GLES20.glUseProgram(programId)
            checkGlError("glUseProgram")
            GLES20.glViewport(0, 0, targetWidth, targetHeight)
            checkGlError("glViewport")
            // The source texture's transform is applied in the vertex shader after the crop.
            GLES20.glUniformMatrix4fv(uniformTransformHandle, 1, false, sourceTexture.transform, 0)
            checkGlError("glUniformMatrix4fv")
            // The four floats from the Rect feed u_cropRect, where the shader uses xy as the
            // offset and zw as the scale.
            GLES20.glUniform4fv(uniformCropRectHandle, 1, cropRect.toFloatArray(), 0)
            checkGlError("glUniformMatrix4fv")

            // Disable blending and depth test
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            checkGlError("setup")

            // Setup sampler texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            checkGlError("setup")
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceTexture.id)
            checkGlError("setup")
            GLES20.glUniform1i(uniformTextureHandle, 0)
            checkGlError("setup texture")
            GLES20.glEnableVertexAttribArray(attributeTexCoordHandle)
            checkGlError("setup")
            GLES20.glEnableVertexAttribArray(attributePositionHandle)
            checkGlError("setup")

            // The six vertices form two triangles that cover the whole viewport, so every target
            // pixel is written.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
            checkGlError("glDrawArrays")

            // Reads from targetFbo because it is still bound. This must happen before the default
            // framebuffer is restored below.
            GLES20.glReadPixels(0, 0, targetWidth, targetHeight, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, readbackData)
            checkGlError("glReadPixels")

            // Restore the default framebuffer and unbind the source texture
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
            // Conversion runs on the CPU from readbackData into outputData, after the GL state has
            // been restored.
            copyCamTexToOutput(readbackData, outputData)

            // The FloatBuffer is a view sharing outputData's memory and native byte order. A
            // callback that needs the data beyond the next resize must copy it.
            val floatBuffer = outputData.asFloatBuffer()
            onBufferAvailable(floatBuffer)
        }
    }

    /**
     * Reads a single pending error and only logs it, so execution continues after a failed GL
     * call.
     */
    private fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val msg = GLU.gluErrorString(error)
            Log.e(TAG, "$op: glError $error: $msg")
        }
    }

    /**
     * Implemented in the evrivik-jni library, which the companion object loads.
     */
    external fun byteImageToFloatImage(inputBuffer: ByteBuffer, outputBuffer: ByteBuffer)

}
