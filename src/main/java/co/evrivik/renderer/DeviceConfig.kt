/*
 * Carries the dispatch queue and the two framebuffer cache capacities that Device reads. Each
 * public constructor gets the queue from a GLSurfaceView, from a RendererView's glExecutor, or
 * from an existing OpenGLContext. Overloads without a weak capacity use twice the strong one, so 8
 * gives 16. Only the private constructor takes a queue directly.
 */
package co.evrivik.renderer

import android.opengl.GLSurfaceView
import co.evrivik.async.DispatchQueue
import co.evrivik.async.ExecutorRef
import java.util.concurrent.Executor

class DeviceConfig private constructor(
    internal val dispatchQueue: DispatchQueue,
    internal val framebufferCacheCapacity: Int,
    internal val framebufferWeakCacheCapacity: Int
) {
    /**
     * glThread defaults to whichever thread calls this constructor, and the executor compares each
     * caller against that thread to decide whether to run a command inline.
     */
    constructor(
        framebufferCacheCapacity: Int,
        framebufferWeakCacheCapacity: Int,
        glSurfaceView: GLSurfaceView,
        glThread: Thread = Thread.currentThread()
    ) : this(
        DispatchQueue(ExecutorRef(GLSurfaceViewExecutor(glSurfaceView, glThread)), QUEUE_NAME),
        framebufferCacheCapacity,
        framebufferWeakCacheCapacity
    )

    constructor(
        framebufferCacheCapacity: Int,
        glSurfaceView: GLSurfaceView,
        glThread: Thread = Thread.currentThread()
    ) : this(framebufferCacheCapacity, framebufferCacheCapacity * 2, glSurfaceView, glThread)

    constructor(
        framebufferCacheCapacity: Int,
        framebufferWeakCacheCapacity: Int,
        rendererView: RendererView
    ) : this(
        DispatchQueue(ExecutorRef(rendererView.glExecutor), QUEUE_NAME),
        framebufferCacheCapacity,
        framebufferWeakCacheCapacity
    )

    constructor(
        framebufferCacheCapacity: Int,
        rendererView: RendererView
    ) : this(framebufferCacheCapacity, framebufferCacheCapacity * 2, rendererView)

    constructor(
        framebufferCacheCapacity: Int,
        framebufferWeakCacheCapacity: Int,
        openGLContext: OpenGLContext
    ) : this(openGLContext.dispatchQueue, framebufferCacheCapacity, framebufferWeakCacheCapacity)

    constructor(
        framebufferCacheCapacity: Int,
        openGLContext: OpenGLContext
    ) : this(framebufferCacheCapacity, framebufferCacheCapacity * 2, openGLContext)

    // Runs commands directly when already on the GL thread, otherwise queues them on the view
    private class GLSurfaceViewExecutor(
        private val glSurfaceView: GLSurfaceView,
        private val glThread: Thread
    ) : Executor {
        override fun execute(command: Runnable) {
            // queueEvent only runs the command on a later pass of the GL thread, so running inline
            // lets code already on that thread finish the command within this call.
            if (Thread.currentThread() == glThread) {
                command.run()
            } else {
                glSurfaceView.queueEvent(command)
            }
        }
    }

    private companion object {
        const val QUEUE_NAME = "OpenGL Device Dispatch Queue"
    }
}
