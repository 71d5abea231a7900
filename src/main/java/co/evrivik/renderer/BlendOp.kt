package co.evrivik.renderer

import android.opengl.GLES20
import android.opengl.GLES30

/**
 * Min and Max come from GLES30, so they need an OpenGL ES 3.0 context. The other three exist in
 * GLES20.
 */
sealed class BlendOp(val value: Int) {

    /**
     * Adds source and destination.
     */
    object Add : BlendOp(GLES20.GL_FUNC_ADD)

    /**
     * Subtracts destination from source.
     */
    object Sub : BlendOp(GLES20.GL_FUNC_SUBTRACT)

    /**
     * Subtracts source from destination.
     */
    object ReverseSub : BlendOp(GLES20.GL_FUNC_REVERSE_SUBTRACT)

    /**
     * Minimum of source and destination, results darker.
     */
    object Min : BlendOp(GLES30.GL_MIN)

    /**
     * Maximum of source and destination, results lighter.
     */
    object Max : BlendOp(GLES30.GL_MAX)
}
