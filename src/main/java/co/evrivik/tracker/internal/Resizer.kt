/*
 * Runs a resize implementation on its own GL thread. The constructor starts a handler thread and
 * its dispatch queue, creates a GL context on that queue that shares the given context, and then
 * builds the implementation through that queue. Each resize call is posted to the same queue
 * through queueAndWait, so the implementation and its buffer callback run on that thread.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.DispatchQueue
import co.evrivik.async.HandlerRef
import co.evrivik.async.createHandlerThread
import co.evrivik.async.queueAndWait
import co.evrivik.renderer.OpenGLContext
import co.evrivik.tracker.OpenGLTexture
import java.nio.FloatBuffer

class Resizer(
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val targetChannels: Int,
    sharedContext: OpenGLContext,
    implConstructor: (Int, Int, Int) -> ResizerImpl
) {
    private lateinit var impl: ResizerImpl
    private val thread = createHandlerThread("Resizer $targetWidth"+"x$targetHeight GL Thread")
    private val queue = DispatchQueue(HandlerRef(thread), "Resizer " + " $targetWidth"+"x$targetHeight Dispatch Queue")
    init {
        // The context is created before the implementation is constructed because the
        // implementation's constructor may issue GL calls, as ResizerGL20's does.
        OpenGLContext.create(queue, sharedContext)
        queueAndWait(queue) {
            impl = implConstructor(targetWidth, targetHeight, targetChannels)
        }
    }

    fun resize(sourceTexture: OpenGLTexture,
               cropRect: Rect = Rect(0.0f, 0.0f, 1.0f, 1.0f),
               onBufferAvailable: (buffer: FloatBuffer) -> Unit) {
        queueAndWait(queue) {
            impl.resize(sourceTexture, cropRect, onBufferAvailable)
        }
    }
}
