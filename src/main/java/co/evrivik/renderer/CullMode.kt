/*
 * Maps each face-culling choice to the GL face constant stored as value.
 */
package co.evrivik.renderer

import android.opengl.GLES30

sealed class CullMode(val value: Int) {

    object None: CullMode(-1)
    object CW: CullMode(GLES30.GL_FRONT)
    object CCW: CullMode(GLES30.GL_BACK)

}
