package co.evrivik.renderer

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.SurfaceHolder
import co.evrivik.async.AtomicReference
import co.evrivik.async.DispatchQueue
import java.util.concurrent.Executor
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10
import kotlin.time.Duration.Companion.seconds

/**
 *
 * This version of GLSurfaceView supports sharing an EGL context with another GLSurfaceView.
 * ### IMPORTANT
 * You will need to use [setRenderer] instead of [GLSurfaceView.setRenderer] to ensure that rendering is done
 * asynchronously after setting up the shared EGL context.
 */
@Suppress("unused")
open class RendererSurfaceView : GLSurfaceView, RendererView {

    /**
     * This annotation is to be used by implementing classes, in order to suppress lint warnings when the implementing
     * class allows the developer to set a [GLSurfaceView.Renderer] directly.
     */
    @Retention(AnnotationRetention.RUNTIME)
    private annotation class GLInterferenceRenderer

    /**
     * This annotation is to be used by implementing classes, in order to suppress lint warnings when the implementing
     * class allows the developer to use [GLSurfaceView.queueEvent].
     */
    @Retention(AnnotationRetention.RUNTIME)
    private annotation class GLInterferenceQueueEvent

    /**
     * This annotation is to be used by implementing classes, in order to suppress lint warnings when the implementing
     * class allows the developer to use [GLSurfaceView.setRenderMode].
     */
    @Retention(AnnotationRetention.RUNTIME)
    private annotation class GLInterferenceRenderMode

    private val renderDispatchQueue = DispatchQueue("Renderer Queue")

    private var mEGLContextClientVersion = 3

    interface Renderer : RendererView.Renderer

    /**
     * Create an instance of RendererSurfaceView programmatically
     * @param context The current context
     */
    constructor(context: Context) : super(context) {
        super.setEGLContextClientVersion(mEGLContextClientVersion)
    }

    /**
     * Create an instance of RendererSurfaceView programmatically
     * @param context The current context
     * @param sharedContext The EGLContext to share
     */
    @Suppress("unused")
    constructor(context: Context, sharedContext: EGLContext) : this(context) {
        super.setEGLContextClientVersion(mEGLContextClientVersion)
        setSharedContext(sharedContext)
    }

    /**
     * Create an instance of RendererSurfaceView programmatically
     * @param context The current context
     * @param sharedContext The [OpenGLContext] to share
     */
    @Suppress("unused")
    constructor(context: Context, sharedContext: OpenGLContext) : this(context) {
        super.setEGLContextClientVersion(mEGLContextClientVersion)
        setSharedContext(sharedContext.context)
    }

    /**
     * Executor that runs commands on the GL thread; available once the surface has been created.
     */
    @RendererInternal
    override val glExecutor: Executor get() {
        return checkNotNull(_glExecutor) { "RendererSurfaceView instance used before being fully initialized. Call setRenderer first." }
    }

    override fun setRenderer(renderer: RendererView.Renderer) {
        // Assigned before setRenderer starts the GL thread, so onSurfaceCreated already sees the
        // client renderer.
        clientRenderer = renderer
        setRenderer(DispatchRenderer())
        // GLSurfaceView accepts setRenderMode only after setRenderer.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
    }

    override fun pauseRendering(onRenderingFinished: (() -> Unit)?) {
        // getAndUpdate returns the state from before this call. If rendering was already paused
        // with no callback pending, no frame will run to fire the new one, so it is invoked here
        // instead.
        val currentPause = renderingPause.getAndUpdate { it.pause(onRenderingFinished) }
        if (currentPause.paused && currentPause.onRenderingFinished === null) {
            onRenderingFinished?.invoke()
        }
    }

    override fun resumeRendering() {
        // Replaces the state with a fresh one, dropping any callback not yet fired. requestRender
        // restarts the loop that stopped while paused.
        renderingPause.set(RenderingPause())
        requestRender()
    }

    override fun terminateRendering() {
        // Waits up to 2000 ms; false means the wait timed out.
        val successfullyTerminated = pauseRendering(2.seconds.inWholeMilliseconds.toInt())
        if (!successfullyTerminated) {
            Log.e("RendererSurfaceView", "Timeout of 2s while waiting for rendering to finish before termination")
        }

        // Calls the base class directly, as this class's onDetachedFromWindow comes here.
        super.onDetachedFromWindow()
    }

    override fun onDetachedFromWindow() {
        // Detaching waits until in-flight rendering has finished, then detaches on this thread.
        terminateRendering()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Blocks before the base class tears down the surface, so no frame draws into a destroyed
        // surface.
        val successfullyTerminated = pauseRendering(2.seconds.inWholeMilliseconds.toInt())
        if (!successfullyTerminated) {
            Log.e("RendererSurfaceView", "Timeout of 2s while waiting for rendering to finish before destroying surface")
        }
        super.surfaceDestroyed(holder)
    }

    private var clientRenderer: RendererView.Renderer? = null
    private val renderingPause = AtomicReference(RenderingPause())

    /**
     * Setup a shared EGLContext to be used by the RendererSurfaceView
     * @param sharedContext The EGLContext to share
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setSharedContext(sharedContext: EGLContext) {
        setEGLContextFactory(SharedContextFactory(sharedContext))
    }

    /**
     * Setup a shared [OpenGLContext] to be used by the RendererSurfaceView
     * @param sharedContext The OpenGLContext to share
     */
    @Suppress("unused")
    fun setSharedContext(sharedContext: OpenGLContext) {
        setEGLContextFactory(SharedContextFactory(sharedContext.context))
    }

    override fun setEGLContextClientVersion(version: Int) {
        // Remembered for the attribute list used when creating shared contexts
        mEGLContextClientVersion = version
        // Like the context factory, this must be set before setRenderer.
        super.setEGLContextClientVersion(version)
    }

    private var _glExecutor: Executor? = null

    @GLInterferenceRenderer
    override fun setRenderer(renderer: GLSurfaceView.Renderer) {
        super.setRenderer(renderer)
    }

    @Suppress("EmptyMethod")
    @GLInterferenceQueueEvent
    override fun queueEvent(r: Runnable?) {
        super.queueEvent(r)
    }

    @GLInterferenceRenderMode
    override fun setRenderMode(renderMode: Int) {
        super.setRenderMode(renderMode)
    }

    private inner class GLSurfaceViewExecutor : Executor {
        private val glThreadId = Thread.currentThread().id

        override fun execute(command: Runnable) {
            // Runs inline on the GL thread; from any other thread the command is posted with
            // queueEvent.
            if (Thread.currentThread().id == glThreadId) {
                command.run()
            } else {
                queueEvent(command)
            }
        }
    }

    /**
     * Creates new [EGLContext]s that share objects with [sharedContext].
     */
    private inner class SharedContextFactory(val sharedContext: EGLContext) : EGLContextFactory {
        override fun createContext(egl: EGL10, display: EGLDisplay?, config: EGLConfig?): EGLContext {
            val attribList = intArrayOf(
                EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion, EGL10.EGL_NONE
            )

            return egl.eglCreateContext(
                display, config, sharedContext,
                if (mEGLContextClientVersion != 0) attribList else null,
            )
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
            // A failed destroy is only logged, not thrown.
            if (!egl.eglDestroyContext(display, context)) {
                Log.e(
                    "DefaultContextFactory", "Failed to destroy display:" + display + " " + "context: " + context +
                            " with GL error " + egl.eglGetError()
                )
            }
        }
    }

    private companion object {
        /**
         * EGL10 has no constant for this attribute, so it is defined here.
         */
        const val EGL_CONTEXT_CLIENT_VERSION = 0x3098
    }

    /**
     * This is the renderer that is set as the GLSurfaceView's renderer. It acts as a dispatcher for calls from
     * [GLSurfaceView] to the [RendererView]
     */
    @Suppress("ProtectedInFinal", "EmptyMethod")
    protected inner class DispatchRenderer : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Created on the GL thread, because GLSurfaceViewExecutor records the current thread's
            // id when constructed. Until then getGlExecutor throws IllegalStateException.
            _glExecutor = GLSurfaceViewExecutor()

            clientRenderer?.let {
                renderDispatchQueue.queue {
                    it.onSurfaceCreated(this@RendererSurfaceView)
                }
            }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            clientRenderer?.let {
                renderDispatchQueue.queue {
                    it.onSurfaceChanged(this@RendererSurfaceView, width, height)
                }
            }
        }

        override fun onDrawFrame(gl: GL10?) {
            // Atomically takes any pending event and gets the state it was in. A callback stored
            // by pauseRendering is taken by exactly one frame.
            val currentRenderingPause = renderingPause.getAndUpdate {
                it.removeEvent()
            }

            // The callback is queued on the same queue as the client calls, not run on the GL
            // thread.
            currentRenderingPause.onRenderingFinished?.let { renderDispatchQueue.queue(it) }
            if (currentRenderingPause.paused) {
                return
            }

            clientRenderer?.let {
                renderDispatchQueue.queue {
                    it.onDrawFrame(this@RendererSurfaceView)
                    // Keeps a continuous loop under RENDERMODE_WHEN_DIRTY. The next frame is
                    // requested only after the client draw finishes, so draws never pile up. A
                    // paused frame requests none, which stops the loop.
                    requestRender()
                }
            }
        }
    }
}
