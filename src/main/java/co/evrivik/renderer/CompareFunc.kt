package co.evrivik.renderer

import android.opengl.GLES20

/**
 * As a depth test, the incoming value is compared with the stored one. Less passes depth 0.3
 * against a stored 0.5.
 */
sealed class CompareFunc(val value: Int) {
    /** Always pass this test */
    object Always: CompareFunc(GLES20.GL_ALWAYS)

    /** Never pass this test */
    object Never: CompareFunc(GLES20.GL_NEVER)

    /** Pass if less than target */
    object Less: CompareFunc(GLES20.GL_LESS)

    /** Pass if less than or equal to target */
    object LessEqual: CompareFunc(GLES20.GL_LEQUAL)

    /** Pass if greater than target */
    object Greater: CompareFunc(GLES20.GL_GREATER)

    /** Pass if greater than or equal to target */

    object GreaterEqual: CompareFunc(GLES20.GL_GEQUAL)

    /** Pass if is equal */
    object Equal: CompareFunc(GLES20.GL_EQUAL)

    /** Pass if not equal */
    object NotEqual: CompareFunc(GLES20.GL_NOTEQUAL)
}
