/*
 * Declares what a view offers a Renderer: surface and frame callbacks, plus pausing, resuming and
 * ending rendering.
 */
package co.evrivik.renderer

import co.evrivik.async.Condition
import java.util.concurrent.Executor

interface RendererView {

  interface Renderer {
    fun onSurfaceCreated(rendererView: RendererView)
    fun onSurfaceChanged(rendererView: RendererView, width: Int, height: Int)
    fun onDrawFrame(rendererView: RendererView)
  }

  @RendererInternal
  val glExecutor: Executor

  fun setRenderer(renderer: Renderer)
  fun pauseRendering(onRenderingFinished: (() -> Unit)?)
  /**
   * Blocks the caller until the pause callback signals the Condition, for at most timeoutMillis if
   * given and otherwise without limit; the result tells whether the signal came.
   */
  fun pauseRendering(timeoutMillis: Int?): Boolean =
    Condition().let { condition ->
      pauseRendering { condition.signalAll() }
      if (timeoutMillis != null) {
        condition.waitFor(timeoutMillis)
      } else {
        condition.waitFor()
      }
      condition.signaled
    }

  fun resumeRendering()
  fun terminateRendering()
}
