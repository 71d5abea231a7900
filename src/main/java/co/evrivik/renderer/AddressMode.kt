package co.evrivik.renderer

import android.opengl.GLES20

/**
 * The value holds the GLES wrap constant and is internal, so only these three objects can supply
 * one.
 */
sealed class AddressMode(internal val value: Int) {

    /**
     * Scale a texture beyond its natural scale, the texture will repeat.
     */
    object Repeat : AddressMode(GLES20.GL_REPEAT)

    /**
     * Scale a texture beyond its natural scale, the texture's mirror will be tiled.
     */
    object MirroredRepeat : AddressMode(GLES20.GL_MIRRORED_REPEAT)

    /**
      * Scale a texture beyond its natural scale, the texture's edge will be repeated.
      */
    object ClampToEdge : AddressMode(GLES20.GL_CLAMP_TO_EDGE)
}
