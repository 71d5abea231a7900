package co.evrivik.async

import android.os.Handler
import android.os.Looper

import co.evrivik.logging.LogLevel
import co.evrivik.logging.Logger

import java.util.concurrent.ForkJoinPool

/**
 * A named queue to which functions may be sent for asynchronous execution.
 *
 * It is backed by a [Handler], a [ForkJoinPool], an executor or a custom queueing function.
 */
class DispatchQueue (private val backend: DispatchQueueBackend, val name: String) {
    /**
     * Each queue built from just a name starts and owns its own HandlerThread.
     */
    constructor(name: String) : this(HandlerRef(createHandlerThread(name)), name)

    /**
     * Launch a function asynchronously.
     *
     * Most often called with the trailing lambda syntax so that the actual call looks like this:
     *
     * ```
     * someQueue.queue {
     *     // Code that runs asynchronously
     * }
     * ```
     */
    fun queue(fn: () -> Unit) {
        when(backend) {
            is HandlerRef -> {
                // The failure is logged with the queue name and stack, then rethrown so the caller
                // still sees it.
                try {
                    backend.ref.post { fn() }
                } catch (e: Exception) {
                    Logger.log(LogLevel.Error, "Error launching function $fn on queue $name: $e\n${e.stackTrace.joinToString("\n")}")
                    throw e
                }
            }
            is PoolRef -> backend.ref.execute { fn() }
            is ExecutorRef -> backend.ref.execute { fn() }
            is QueueMethodRef -> backend.ref(fn)
        }


    }

    /**
     * Runs [produce] on this queue, then passes its result to [consume], which is run on [consumeOn].
     */
    fun <T> queueAndConsume(produce: () -> T, consume: (T) -> Unit, consumeOn: DispatchQueue) {
        // consume is queued only after produce returns. If produce throws, consume never runs.
        this.queue {
            val productValue = produce()
            consumeOn.queue { consume(productValue) }
        }
    }

    /**
     * Returns a callback which, when invoked, runs [thisQueueCallback] with the given argument on this queue.
     */
    fun <T> getCallbackOnThisQueue(thisQueueCallback: (T) -> Unit): (T) -> Unit = {
        this.queue { thisQueueCallback(it) }
    }

    /**
     * Returns true if this queue target is identically the calling thread, false if it demonstrably isn't,
     * or null if a reliable check can't be made.
     */
    fun targetsThisThread(): Boolean? {
        // Only a Handler has one known thread. Pools, executors and custom functions may run work
        // anywhere, so they give null.
        return when (backend) {
            is HandlerRef -> {
                backend.ref.looper.thread.id == Thread.currentThread().id
            }
            is PoolRef -> null
            is ExecutorRef -> null
            is QueueMethodRef -> null
        }
    }

    companion object {
        val main = DispatchQueue(backend = HandlerRef(ref = Handler(Looper.getMainLooper())), name = "Main Queue")
        /**
         * Builds a new DispatchQueue on every access. It is null when the calling thread has no
         * Looper.
         */
        val current: DispatchQueue?
            get() = Looper.myLooper()?.let {
                DispatchQueue(backend = HandlerRef(ref = Handler(it)), name = "Current Queue")
            }
        /**
         * One shared pool with parallelism 16 serves every caller of globalAsync.
         */
        val globalAsync = DispatchQueue(backend = PoolRef(ForkJoinPool(16)), name = "Global Async Queue")
    }
}
