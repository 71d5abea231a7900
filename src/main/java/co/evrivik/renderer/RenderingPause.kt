/*
 * Holds an immutable pause state that callers replace atomically; pause chains finish callbacks
 * and removeEvent clears them once the loop takes them.
 */
package co.evrivik.renderer

internal class RenderingPause(val paused: Boolean = false, val onRenderingFinished: (() -> Unit)? = null) {
  /**
   * Example: pause(a) then pause(b) gives (true, {a(); b()}); removeEvent gives (true, null), and
   * a later pause(c) returns that state unchanged.
   */
  fun pause(onRenderingFinished: (() -> Unit)?) : RenderingPause {
    if (paused && this.onRenderingFinished == null)
      return this

    return RenderingPause(true, (this.onRenderingFinished?.let { previous ->
      onRenderingFinished?.let { newOnRenderingFinished ->
        {
          previous()
          newOnRenderingFinished()
        }
      } ?: previous
    }) ?: onRenderingFinished)
  }

  fun removeEvent() : RenderingPause {
    return if(paused && (!paused || onRenderingFinished != null))
      RenderingPause(true, null)
    else
      this
  }
}
