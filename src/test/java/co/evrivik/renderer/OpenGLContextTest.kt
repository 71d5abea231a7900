/*
 * Checks that OpenGLContext.create makes its EGL context current on the thread of its own dispatch
 * queue. It also checks that a context created from another shares it while getting a separate
 * queue.
 */
package co.evrivik.renderer

import co.evrivik.async.queueAndWait
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext

@RunWith(RobolectricTestRunner::class)
class OpenGLContextTest {
    @Test fun createsAContextCurrentOnItsQueueAndASecondOneSharingIt() {
        val first = OpenGLContext.create().getOrThrow()
        val second = OpenGLContext.create(first).getOrThrow()

        // queueAndWait runs the block on that queue and returns its result, so
        // eglGetCurrentContext is read on the context's own thread.
        assertSame(first.context, queueAndWait(first.dispatchQueue) { (EGLContext.getEGL() as EGL10).eglGetCurrentContext() })
        assertSame(first.context, (second.context as EGLContext.StandIn).shared)
        assertNotSame(first.dispatchQueue, second.dispatchQueue)
    }
}
