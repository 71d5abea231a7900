/*
 * Maps each sampler filter choice to its OpenGL ES constant.
 */
package co.evrivik.renderer

import android.opengl.GLES30

sealed class SamplerFilter(internal val value: Int) {
    object Nearest : SamplerFilter(GLES30.GL_NEAREST)
    object Linear : SamplerFilter(GLES30.GL_LINEAR)
}
