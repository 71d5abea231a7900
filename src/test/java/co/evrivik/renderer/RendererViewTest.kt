/*
 * Drives RendererSurfaceView and RendererTextureView by hand, calling the surface callbacks a
 * window would call. It checks that a RendererView.Renderer hears created, then changed, then draw
 * calls on the view's render thread. The events cross threads through a blocking queue and a
 * semaphore, and each wait is bounded at five seconds. Pause and resume are checked with and
 * without preserveEGLContextOnPause, and teardown must end the render and GL threads.
 */
package co.evrivik.renderer

import android.graphics.SurfaceTexture
import co.evrivik.functional.Try
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RendererViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val surfaceEvents = LinkedBlockingQueue<String>()
    private val draws = Semaphore(0)
    @Volatile private var drawThread: Thread? = null

    /**
     * Returns null after five seconds, so a missing event fails the following assertEquals instead
     * of blocking the test.
     */
    private fun next() = surfaceEvents.poll(5, TimeUnit.SECONDS)

    /** Sets a renderer that records its calls, gives the view its surface, and checks GL work runs on the view. */
    private fun <V : RendererView> start(view: V, giveSurface: V.() -> Unit) = view.apply {
        setRenderer(object : RendererView.Renderer {
            override fun onSurfaceCreated(rendererView: RendererView) { surfaceEvents += "created" }
            override fun onSurfaceChanged(rendererView: RendererView, width: Int, height: Int) { surfaceEvents += "changed ${width}x$height" }
            override fun onDrawFrame(rendererView: RendererView) { drawThread = Thread.currentThread(); draws.release() }
        })
        giveSurface()
        assertEquals("created", next())
        assertEquals("changed 8x4", next())
        assertTrue(draws.tryAcquire(5, TimeUnit.SECONDS))
        assertTrue(createDevice(DeviceConfig(4, view)) is Try.Value)
    }

    @Test fun renderersGetSurfaceAndFrameCallsAndPausesKeepTheContextWhenAsked() {
        start(RendererSurfaceView(context)) { surfaceCreated(holder); surfaceChanged(holder, 0, 8, 4) }.run {
            assertTrue(pauseRendering(2000))
            resumeRendering()
            // Discards the permits released before or during the pause, so the acquire below
            // proves that a frame was drawn after resumeRendering.
            draws.drainPermits()
            assertTrue(draws.tryAcquire(5, TimeUnit.SECONDS))
            terminateRendering()
        }

        start(RendererTextureView(context)) { onSurfaceTextureAvailable(SurfaceTexture(0), 8, 4) }.run {
            // With the context kept, a pause and resume only reports the size again. Without it,
            // the context is rebuilt and onSurfaceCreated runs again.
            preserveEGLContextOnPause = true
            onPause(); onResume()
            assertEquals("changed 8x4", next())
            preserveEGLContextOnPause = false
            onPause(); onResume()
            assertEquals("created", next())
            terminateRendering()
        }
    }

    @Test fun teardownEndsTheViewsThreads() {
        start(RendererTextureView(context)) { onSurfaceTextureAvailable(SurfaceTexture(0), 8, 4) }.run {
            terminateRendering()
            drawThread!!.join(5000)
            assertFalse(drawThread!!.isAlive)
        }

        start(RendererSurfaceView(context)) { surfaceCreated(holder); surfaceChanged(holder, 0, 8, 4) }.run {
            // Runs a task on glExecutor to learn which thread does the GL work, so that this
            // thread can be joined after the detach.
            val glThread = LinkedBlockingQueue<Thread>().also { threads -> glExecutor.execute { threads += Thread.currentThread() } }.poll(5, TimeUnit.SECONDS)
            ReflectionHelpers.callInstanceMethod<Unit>(this, "onDetachedFromWindow")
            // onDetachedFromWindow is protected, so it is called by reflection, and mDetached
            // confirms that the detach path ran.
            assertTrue(ReflectionHelpers.getField<Boolean>(this, "mDetached"))
            glThread.join(5000)
            assertFalse(glThread.isAlive)
        }
    }
}
