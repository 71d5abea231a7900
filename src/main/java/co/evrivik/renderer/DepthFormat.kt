/*
 * Gives each depth format its GL internal format, pixel format and component type for PixelFormat:
 * 32F with float components, or 16 with unsigned-int components.
 */
package co.evrivik.renderer

import android.opengl.GLES30

sealed class DepthFormat(
    internalFormat: Int,
    format: Int,
    type: Int)
: PixelFormat(internalFormat, format, type) {

    object Depth32: DepthFormat(
        GLES30.GL_DEPTH_COMPONENT32F,
        GLES30.GL_DEPTH_COMPONENT,
        GLES30.GL_FLOAT)

    object Depth16: DepthFormat(
        GLES30.GL_DEPTH_COMPONENT16,
        GLES30.GL_DEPTH_COMPONENT,
        GLES30.GL_UNSIGNED_INT)

}
