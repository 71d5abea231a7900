/*
 * Runs a client RendererView.Renderer on a single-thread scheduled executor instead of the GL
 * thread, and keeps the two in step through renderPermit. DispatchRenderer gets the GL callbacks
 * and forwards surface creation and size changes to the render queue. Each GL onDrawFrame releases
 * one permit, which the fixed-rate frame loop must acquire before it calls the client's
 * onDrawFrame and requests the next GL frame. Pausing swaps the RenderingPause state atomically,
 * and the loop hands any pending finish callback to the GL thread before it stops drawing.
 */
package co.evrivik.renderer

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import co.evrivik.async.AtomicReference
import co.evrivik.async.DispatchQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10

open class RendererTextureView(context: Context, fpsLimit: Int = 60) : GLTextureView(context), RendererView {

  interface Renderer : RendererView.Renderer

  private companion object {
    const val EGL_CONTEXT_CLIENT_VERSION = 0x3098
  }

  @Retention(AnnotationRetention.RUNTIME)
  private annotation class GLInterferenceRenderer

  @Retention(AnnotationRetention.RUNTIME)
  private annotation class GLInterferenceQueueEvent

  @Retention(AnnotationRetention.RUNTIME)
  private annotation class GLInterferenceRenderMode

  /**
   * Frame period in microseconds: a limit of 60 gives 1_000_000 / 60 = 16666, and a limit of 0
   * throws ArithmeticException at construction.
   */
  private val minMicrosPerFrame = 1_000_000L / fpsLimit
  /**
   * One thread, so client callbacks and the frame loop run strictly one after another, and a
   * blocked acquire holds up everything queued behind it.
   */
  private val renderQueue = Executors.newScheduledThreadPool(1)
  private var clientRenderer: RendererView.Renderer? = null
  private var scheduled: ScheduledFuture<*>? = null
  private var mEGLContextClientVersion = 3

  internal val renderPermit = Semaphore(0)
  internal val renderingPause = AtomicReference(RenderingPause())
  internal val pauseQueue = DispatchQueue("Pause Dispatch Queue")

  private var _glExecutor : Executor? = null

  /**
   * Throws until DispatchRenderer.onSurfaceCreated has assigned _glExecutor.
   */
  @RendererInternal
  override val glExecutor: Executor
    get() = _glExecutor ?: throw IllegalStateException("RendererTextureView instance used before being fully initialized. " +
                                                      "Call setRenderer first.")

  init {
    super.setEGLContextClientVersion(mEGLContextClientVersion)
  }

  /**
   * Secondary constructors delegate to the primary one, so they always get the default limit of 60
   * fps.
   */
  constructor(context: Context, sharedContext: EGLContext) : this(context) {
    super.setEGLContextClientVersion(mEGLContextClientVersion)
    setSharedContext(sharedContext)
  }

  constructor(context: Context, sharedContext: OpenGLContext) : this(context) {
    super.setEGLContextClientVersion(mEGLContextClientVersion)
    setSharedContext(sharedContext.context)
  }

  override fun setRenderer(renderer: RendererView.Renderer) {
    clientRenderer = renderer
    // DispatchRenderer is a GLTextureView.Renderer, so this resolves to the other overload and GL
    // callbacks reach only DispatchRenderer.
    setRenderer(DispatchRenderer())
    // render only when requested
    setRenderMode(GLTextureView.RENDERMODE_WHEN_DIRTY)
  }

  override fun pauseRendering(onRenderingFinished: (() -> Unit)?) {
    val pause = renderingPause.getAndUpdate {
      it.pause(onRenderingFinished)
    }
    // pause holds the state before the update. If that state was already paused with no callback
    // pending, RenderingPause.pause drops the new callback, so it is run here right away.
    if (pause.paused && pause.onRenderingFinished == null && onRenderingFinished != null) {
      onRenderingFinished()
    }
  }

  override fun resumeRendering() {
    renderingPause.set(RenderingPause())
    // The GL frame this requests releases the permit that the resumed loop waits for.
    requestRender()
  }

  override fun terminateRendering() {
    onDetachedFromWindow()
  }

  override fun onDetachedFromWindow() {
    // Waits up to 2000 ms for the frame loop to hand off the pause callback before teardown; on
    // timeout it only logs and goes on.
    if (pauseRendering(2000).not()) {
      Log.e("RendererTextureView", "Timeout of 2s while waiting for rendering to finish before termination")
    }
    super.onDetachedFromWindow()
    // cancel(false) lets a frame that is already running finish; shutting down renderQueue ends
    // its thread, while surfaceDestroyed keeps the queue for a new surface.
    scheduled?.cancel(false)
    scheduled = null
    renderQueue.shutdown()
  }

  override fun surfaceDestroyed(holder: SurfaceTexture) {
    if (pauseRendering(2000).not()) {
      Log.e("RendererTextureView", "Timeout of 2s while waiting for rendering to finish before destroying surface")
    }
    super.surfaceDestroyed(holder)
    // Clearing scheduled lets the next onSurfaceCreated start a fresh frame loop.
    scheduled?.cancel(false)
    scheduled = null
  }

  fun setSharedContext(sharedContext: EGLContext) {
    setEGLContextFactory(SharedContextFactory(sharedContext))
  }

  fun setSharedContext(sharedContext: OpenGLContext) {
    setEGLContextFactory(SharedContextFactory(sharedContext.context))
  }

  private inner class SharedContextFactory(val sharedContext: EGLContext): GLTextureView.EGLContextFactory {

    override fun createContext(egl: EGL10, display: EGLDisplay?, config: EGLConfig?): EGLContext {
      val attribList = intArrayOf(
              EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion, EGL10.EGL_NONE
      )
      // Reads mEGLContextClientVersion at creation time; a version of 0 passes no attribute list
      // and leaves the version to EGL's default.
      return egl.eglCreateContext(display, config, sharedContext,
              if (mEGLContextClientVersion != 0) attribList else null)
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
      if (!egl.eglDestroyContext(display, context)) {
        Log.e("DefaultContextFactory", "Failed to destroy display:$display context: $context with GL error ${egl.eglGetError()}")
      }
    }
  }

  override fun setEGLContextClientVersion(version: Int) {
    mEGLContextClientVersion = version
    super.setEGLContextClientVersion(version)
  }

  @GLInterferenceRenderer
  override fun setRenderer(renderer: GLTextureView.Renderer) {
    super.setRenderer(renderer)
  }

  @GLInterferenceQueueEvent
  override fun queueEvent(r: Runnable?) {
    super.queueEvent(r)
  }

  @GLInterferenceRenderMode
  override fun setRenderMode(renderMode: Int) {
    super.setRenderMode(renderMode)
  }

  private inner class GLTextureViewExecutor : Executor {
    /**
     * Captured when onSurfaceCreated builds the executor, so it records the thread that delivers
     * GL callbacks.
     */
    private val glThreadId = Thread.currentThread().id

    override fun execute(command: Runnable) {
      val currentThread = Thread.currentThread()

      // Commands from that thread run inline; commands from any other thread are queued with
      // queueEvent to run there.
      if (currentThread.id == glThreadId) {
        command.run()
      } else {
        queueEvent(command)
      }
    }
  }

  private inner class DispatchRenderer : GLTextureView.Renderer {

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
      _glExecutor = GLTextureViewExecutor()

      clientRenderer?.let { renderer ->
        renderQueue.schedule({
          renderer.onSurfaceCreated(this@RendererTextureView)
        }, 0L,TimeUnit.MILLISECONDS)
        // Grants a permit so the first loop iteration can draw without waiting for a GL frame.
        renderPermit.release()
        if (scheduled == null) {
          // frame loop: hands pending pause callbacks to the GL thread, then draws once the GL side grants a permit
          scheduled = renderQueue.scheduleAtFixedRate({
            // Takes the pending callback out of the state in one atomic step, so each callback is
            // handed off only once.
            val pause = renderingPause.getAndUpdate {
              it.removeEvent()
            }

            // Draining stops leftover permits from letting a frame draw after the pause. The
            // callback goes to the GL thread and from there to pauseQueue, and requestRender makes
            // the GL thread run that event.
            pause.onRenderingFinished?.let { onRenderingFinished ->
              renderPermit.drainPermits()
              queueEvent {
                pauseQueue.queue(onRenderingFinished)
              }
              requestRender()
            }

            if (pause.paused) return@scheduleAtFixedRate

            // Blocks until the GL side releases a permit; the 50_000 µs start delay means the
            // first run comes 50 ms after scheduling.
            renderPermit.acquire()
            renderer.onDrawFrame(this@RendererTextureView)
            requestRender()

          }, 50_000, minMicrosPerFrame, TimeUnit.MICROSECONDS)
        }
      }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
      clientRenderer?.let { renderer ->
        renderQueue.schedule({
          renderer.onSurfaceChanged(this@RendererTextureView, width, height)
        }, 0L,TimeUnit.MILLISECONDS)
        renderPermit.release()
      }
    }

    override fun onDrawFrame(gl: GL10?) {
      // Each GL frame gives exactly one permit back to the frame loop.
      renderPermit.release()
    }
  }
}
