/*
 * Future keeps its value behind a lock and a one-shot latch. fulfil stores the value, clears the
 * consumer list, releases waitFor callers and then runs the consumers registered so far; a
 * consumer registered later runs immediately with the stored value. map, flatMap and peek each
 * create a new Future whose producer registers on this one, so values pass down a chain without
 * blocking. The companion combines futures with all and any, or runs a function on a queue with
 * async.
 */
package co.evrivik.async

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A value that arrives later. Each continuation runs on the queue it names once the value is
 * there: at once when that queue is the calling thread's, else queued on it. A future takes only
 * its first value; later ones are ignored.
 */
class Future<out T> private constructor(private val originalQueue: DispatchQueue?, @Suppress("UNUSED_PARAMETER") pending: Unit) {
    private val lock = ReentrantLock()
    private val done = CountDownLatch(1)
    private var value: Any? = null
    /**
     * Non-null while pending; fulfil swaps it for null, and that null is the only completion
     * marker, so value is always written before the list is cleared.
     */
    private var consumers: MutableList<(Any?) -> Unit>? = ArrayList()

    /** Already fulfilled with [value]. */
    constructor(value: T) : this(null, Unit) {
        fulfil(value)
    }

    /** Runs [producer] at once; the future takes the first value it passes to fulfill. */
    constructor(queue: DispatchQueue, producer: (fulfill: (T) -> Unit) -> Unit) : this(queue, Unit, producer)

    private constructor(originalQueue: DispatchQueue?, pending: Unit, producer: (fulfill: (T) -> Unit) -> Unit) : this(originalQueue, pending) {
        producer { fulfil(it) }
    }

    private fun fulfil(result: @UnsafeVariance T) {
        val waiting = lock {
            val list = consumers
            if (list != null) {
                value = result
                consumers = null
            }
            list
        } ?: return
        // The list is taken under the lock, but the latch release and the consumers run after the
        // lock is released, so slow consumers don't hold up other threads calling onValue or
        // currentValue.
        done.countDown()
        waiting.forEach { it(result) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun onValue(queue: DispatchQueue?, consumer: (T) -> Unit) {
        val run: (Any?) -> Unit = { v ->
            if (queue == null || queue.targetsThisThread() == true) consumer(v as T) else queue.queue { consumer(v as T) }
        }
        // add returns non-null only while pending. A null result means the value is already in, so
        // run is called at once with it, outside the lock.
        val ready = lock { consumers?.add(run) == null }
        if (ready) run(value)
    }

    @Suppress("UNCHECKED_CAST")
    val currentValue: T? get() = lock { if (consumers == null) value as T else null }

    fun whenDone(queue: DispatchQueue, consumer: (T) -> Unit) = onValue(queue, consumer)

    fun <U> map(queue: DispatchQueue, mapper: (T) -> U): Future<U> =
        Future(queue) { fulfil -> whenDone(queue) { fulfil(mapper(it)) } }

    fun <U> flatMap(queue: DispatchQueue, mapper: (T) -> Future<U>): Future<U> =
        Future(queue) { fulfil -> whenDone(queue) { mapper(it).whenDone(queue, fulfil) } }

    fun peek(queue: DispatchQueue, fn: (T) -> Unit): Future<T> = map(queue) { fn(it); it }

    /** Maps on the queue this future was made on; a future made from a value maps where it is fulfilled. */
    fun <U> useOriginalQueueAndMap(mapper: (T) -> U): Future<U> =
        Future(originalQueue, Unit) { fulfil -> onValue(originalQueue) { fulfil(mapper(it)) } }

    @Suppress("UNCHECKED_CAST")
    fun waitFor(): T {
        done.await()
        return value as T
    }

    /** The value, or null when none came within [timeoutMillis]. */
    @Suppress("UNCHECKED_CAST")
    fun waitFor(timeoutMillis: Int): T? =
        if (done.await(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)) value as T else null

    companion object {
        /** The values in the order of [futures], once all have come. */
        @Suppress("UNCHECKED_CAST")
        fun <T> all(queue: DispatchQueue, futures: List<Future<T>>): Future<List<T>> = Future(queue) { fulfil ->
            if (futures.isEmpty()) fulfil(listOf())
            val results = arrayOfNulls<Any?>(futures.size)
            // Each continuation writes only its own slot, and the atomic counter lets exactly one
            // call, the last, see zero: with 3 futures it goes 3, 2, 1, 0, and that final call
            // fulfils the list.
            val remaining = AtomicInt(futures.size)
            futures.forEachIndexed { i, future ->
                future.whenDone(queue) {
                    results[i] = it
                    if (remaining.decrementAndGet() == 0) fulfil(results.toList() as List<T>)
                }
            }
        }

        /** The first value that comes. */
        fun <T> any(queue: DispatchQueue, vararg futures: Future<T>): Future<T> = Future(queue) { fulfil ->
            futures.forEach { it.whenDone(queue, fulfil) }
        }

        /**
         * The producer only queues fn, so the returned future stays pending until the queue runs
         * it.
         */
        fun <T> async(queue: DispatchQueue, fn: () -> T): Future<T> = Future(queue) { fulfil ->
            queue.queue { fulfil(fn()) }
        }
    }
}
