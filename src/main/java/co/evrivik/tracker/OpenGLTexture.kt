package co.evrivik.tracker

import co.evrivik.async.ReentrantLock

/**
 * A reference to an OpenGL texture object.
 */
class OpenGLTexture(val id: Int,
                    val width: Int,
                    val height: Int,
                    var transform: FloatArray = floatArrayOf(
                      1f, 0f, 0f, 0f,
                      0f, 1f, 0f, 0f,
                      0f, 0f, 1f, 0f,
                      0f, 0f, 0f, 1f)) {

  private val lock = ReentrantLock()

  /**
   * The aspect ratio of the texture (width / height).
   */
  fun aspect(): Double {
    // This is floating-point division, so a height of zero gives Infinity, or NaN when the width
    // is also zero.
    return width.toDouble() / height.toDouble()
  }

  /**
   * Run the given [fn] while holding the texture lock.
   */
  fun <T> locked(fn: () -> T): T {
    // The lock is taken before the try, so finally releases only a held lock, including when fn
    // throws.
    lock.lock()
    try {
      return fn()
    } finally {
      lock.unlock()
    }
  }
}
