/*
 * Declares the single resize operation, whose result arrives through the callback rather than as a
 * return value.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture
import java.nio.FloatBuffer

/**
 * Crops [cropRect] (fractions of the texture) out of a texture, resizes it to the implementation's
 * target size and hands the floats to [onBufferAvailable]. Runs on the GL thread it was made on.
 */
interface ResizerImpl {
    fun resize(sourceTexture: OpenGLTexture, cropRect: Rect, onBufferAvailable: (buffer: FloatBuffer) -> Unit)
}
