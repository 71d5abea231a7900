/*
 * Wraps each OpenGL ES blend factor constant in a singleton, so blend settings pick from a closed
 * set; value is the raw enum passed to the GL blend call.
 */
package co.evrivik.renderer

import android.opengl.GLES20

sealed class BlendFac(val value: Int) {
    object Zero : BlendFac(GLES20.GL_ZERO)
    object One : BlendFac(GLES20.GL_ONE)
    object SrcCol : BlendFac(GLES20.GL_SRC_COLOR)
    object SrcA : BlendFac(GLES20.GL_SRC_ALPHA)
    /**
     * Scales RGB by min(source alpha, 1 - destination alpha) and alpha by 1.
     */
    object SrcASaturated : BlendFac(GLES20.GL_SRC_ALPHA_SATURATE)
    object OneMinusSrcCol : BlendFac(GLES20.GL_ONE_MINUS_SRC_COLOR)
    object OneMinusSrcA : BlendFac(GLES20.GL_ONE_MINUS_SRC_ALPHA)
    object DstCol : BlendFac(GLES20.GL_DST_COLOR)
    object DstA : BlendFac(GLES20.GL_DST_ALPHA)
    object OneMinusDstCol : BlendFac(GLES20.GL_ONE_MINUS_DST_COLOR)
    object OneMinusDstA : BlendFac(GLES20.GL_ONE_MINUS_DST_ALPHA)
    object ConstCol : BlendFac(GLES20.GL_CONSTANT_COLOR)
    object ConstA : BlendFac(GLES20.GL_CONSTANT_ALPHA)
}
