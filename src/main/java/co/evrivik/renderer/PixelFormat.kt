/*
 * Lists the supported texture pixel formats, each fixing a GL internal format, a client data
 * format and a component type as OpenGL ES 3.0 uses them.
 */
package co.evrivik.renderer

import android.opengl.GLES30

/**
 * type is private, so outside code can read only internalFormat and format, and internalFormat
 * only within the module.
 */
sealed class PixelFormat(internal val internalFormat: Int, val format: Int, private val type: Int) {

    object RGBAByte: PixelFormat(GLES30.GL_RGBA8, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE)
    object RFloat: PixelFormat(GLES30.GL_R32F, GLES30.GL_RED, GLES30.GL_FLOAT)
    object RGFloat: PixelFormat(GLES30.GL_RG32F, GLES30.GL_RG, GLES30.GL_FLOAT)
    object RGBAFloat: PixelFormat(GLES30.GL_RGBA32F, GLES30.GL_RGBA, GLES30.GL_FLOAT)
    object RGBAHalf: PixelFormat(GLES30.GL_RGBA16F, GLES30.GL_RGBA, GLES30.GL_HALF_FLOAT)
}
