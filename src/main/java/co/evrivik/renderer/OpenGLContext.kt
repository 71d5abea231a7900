/*
 * Creates an EGL context for OpenGL ES 3, or wraps the one already current, and ties it to a
 * dispatch queue. Creation runs inside queueAndWait on that queue, so the context is made current
 * on that queue's thread. Construction failures come back as Try.Error rather than being thrown. A
 * new context gets an RGBA8 config with optional depth bits, can share objects with another
 * context, and is made current on a window surface built over a SurfaceTexture. release queues the
 * teardown on the same queue.
 */
package co.evrivik.renderer

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLExt
import co.evrivik.async.DispatchQueue
import co.evrivik.async.queueAndWait
import co.evrivik.functional.Try
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGL11
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

class OpenGLContext {

    /**
     * The queue whose thread has this context current; GL work for this context belongs there.
     */
    internal val dispatchQueue: DispatchQueue
    internal val context: EGLContext
    private val display: EGLDisplay
    /**
     * Null for a wrapped active context unless one is passed in.
     */
    private val config: EGLConfig?
    private val surface: EGLSurface

    /**
     * Every failure throws RuntimeException, which the create functions turn into Try.Error.
     */
    private constructor(dispatchQueue: DispatchQueue, sharedContext: EGLContext? = null, depthBits: Int = 0) {
        this.dispatchQueue = dispatchQueue

        val egl = EGLContext.getEGL() as EGL10
        val display: EGLDisplay? = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        if (display == null) {
            throw RuntimeException("unable to get EGL14 display")
        }
        // Receives the major and minor EGL versions.
        val versions = IntArray(2)
        if (!egl.eglInitialize(display, versions)) {
            throw RuntimeException("unable to initialize EGL14 display")
        }
        val config: EGLConfig?

        val configAttrib = if (depthBits == 0) intArrayOf(EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT or EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE)
        else intArrayOf(EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, depthBits,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT or EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE)
        // Asks for at most one matching config and uses it; zero matches or a null result abort
        // construction.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        egl.eglChooseConfig(display, configAttrib, configs, 1, numConfigs)
        if (numConfigs[0] == 0) {
            throw RuntimeException("unable to choose config for EGL14 display")
        }
        config = configs[0]
        if (config == null) {
            throw RuntimeException("unable to choose config for EGL14 display")
        }
        // Requests client version 3, which gives an OpenGL ES 3 context.
        val contextAttrib = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL11.EGL_NONE)
        // Passing EGL_NO_CONTEXT when sharedContext is null creates a context that shares objects
        // with no other.
        var context = egl.eglCreateContext(display, config, sharedContext
                ?: EGL11.EGL_NO_CONTEXT, contextAttrib)!!
        if (context == EGL11.EGL_NO_CONTEXT) {
            throw RuntimeException("unable to create EGL14 context")
        }

        this.context = context

        this.display = display
        this.config = config
        // a surface backed by an offscreen texture so the context can be made current
        this.surface = egl.eglCreateWindowSurface(this.display, this.config, SurfaceTexture(0, true), intArrayOf(EGL10.EGL_NONE))
        // eglMakeCurrent binds the context to the calling thread.
        if (!egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context)) {
            throw RuntimeException("unable to make EGL14 context current")
        }
    }

    /**
     * Shares objects with sharedContext's context and requests no depth buffer.
     */
    private constructor(sharedContext: OpenGLContext, dispatchQueue: DispatchQueue) : this(dispatchQueue, sharedContext.context, 0)

    /**
     * Destroys the context and its surface on the queue's thread, where the context is current,
     * after the work already queued there.
     */
    internal fun release() {
        // Queued without waiting, so release returns before the teardown runs.
        dispatchQueue.queue {
            val egl = EGLContext.getEGL() as EGL10
            // Releasing the context from the thread first lets the destroy calls take effect at
            // once rather than waiting until the context stops being current.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
            egl.eglDestroySurface(display, surface)
            egl.eglDestroyContext(display, context)
        }
    }

    /**
     * Wraps existing handles without creating anything; release on such an instance still destroys
     * those handles.
     */
    private constructor(context: EGLContext, display: EGLDisplay, config: EGLConfig?, surface: EGLSurface, dispatchQueue: DispatchQueue) {
        this.context = context
        this.display = display
        this.config = config
        this.surface = surface
        this.dispatchQueue = dispatchQueue
    }

    companion object {
        /**
         * Reads the display, draw surface and context current on the queue's thread and wraps them
         * without checking them.
         */
        internal fun createFromActiveContext(dispatchQueue: DispatchQueue, config: EGLConfig? = null): Try<OpenGLContext> {
            return queueAndWait(dispatchQueue) {
                try {
                    val egl = EGLContext.getEGL() as EGL10
                    val display = egl.eglGetCurrentDisplay()
                    val surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW)
                    val context = egl.eglGetCurrentContext()
                    return@queueAndWait Try.Value(OpenGLContext(context, display, config = config, surface = surface, dispatchQueue = dispatchQueue))
                } catch (ex: Exception) {
                    return@queueAndWait Try.Error(ex)
                }
            }
        }

        /**
         * Runs the constructor on the queue and blocks the caller until it finishes.
         */
        internal fun create(dispatchQueue: DispatchQueue, sharedContext: EGLContext? = null, depthBits: Int = 0):
                Try<OpenGLContext> {
            return queueAndWait(dispatchQueue) {
                try {
                    return@queueAndWait Try.Value(OpenGLContext(dispatchQueue, sharedContext, depthBits))
                } catch (ex: Exception) {
                    return@queueAndWait Try.Error(ex)
                }
            }
        }

        /**
         * Shares objects with sharedContext but is bound to the given queue.
         */
        internal fun create(dispatchQueue: DispatchQueue, sharedContext: OpenGLContext, depthBits: Int = 0):
                Try<OpenGLContext> {
            return create(dispatchQueue, sharedContext.context, depthBits)
        }

        /**
         * Each call creates a new DispatchQueue with the given name.
         */
        fun create(sharedContext: EGLContext? = null, dispatchQueueName: String = "OpenGL Queue", depthBits: Int = 0):
                Try<OpenGLContext> {
            return create(DispatchQueue(dispatchQueueName), sharedContext, depthBits)
        }

        /**
         * The new context shares objects with sharedContext but runs on its own new queue.
         */
        fun create(sharedContext: OpenGLContext,
                   dispatchQueueName: String = "OpenGL Queue", depthBits: Int = 0): Try<OpenGLContext> {
            return create(sharedContext.context, dispatchQueueName, depthBits)
        }

    }
}
