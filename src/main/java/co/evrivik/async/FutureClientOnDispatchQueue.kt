/*
 * Binds the queue-taking future operations to one DispatchQueue so callers can use them through
 * the FutureClient interface without passing a queue each time. Each override is a member
 * extension that calls the same-named function with dispatchQueue as an added first argument. That
 * extra argument selects the queue-taking overload, so the override does not call itself. The
 * queue is the only state and is fixed at construction.
 */
package co.evrivik.async

import co.evrivik.functional.Try

/**
 * As a value class, this can be kept as a bare DispatchQueue where no boxing is needed; stored or
 * passed as a FutureClient, it is boxed.
 */
@JvmInline
value class FutureClientOnDispatchQueue(private val dispatchQueue: DispatchQueue) : FutureClient {
    override fun <T> Future<T>.whenDone(consumer: (T) -> Unit) {
        whenDone(dispatchQueue, consumer)
    }

    override fun <T, U> Future<T>.map(mapper: (T) -> U): Future<U> {
        return map(dispatchQueue, mapper)
    }

    override fun <T> Future<T>.peek(fn: (T) -> Unit): Future<T> {
        return peek(dispatchQueue, fn)
    }

    override fun <T, U> Future<T>.flatMap(mapper: (T) -> Future<U>): Future<U> {
        return flatMap(dispatchQueue, mapper)
    }

    override fun <T, U> Future<Try<T>>.mapTry(mapper: (T) -> U): Future<Try<U>> {
        return mapTry(dispatchQueue, mapper)
    }

    override fun <T, U> Future<Try<T>>.mapTryFlat(mapper: (T) -> Try<U>): Future<Try<U>> {
        return mapTryFlat(dispatchQueue, mapper)
    }

    override fun <T, U> Future<Try<T>>.flatMapTry(mapper: (T) -> Future<Try<U>>): Future<Try<U>> {
        return flatMapTry(dispatchQueue, mapper)
    }

    override fun <T, U> Future<T>.flatMapTryFlat(mapper: (T) -> Try<Future<U>>): Future<Try<U>> {
        return flatMapTryFlat(dispatchQueue, mapper)
    }

    override fun <T> Future<Try<T>>.catch_(catcher: (Exception) -> T): Future<T> {
        return catch_(dispatchQueue, catcher)
    }

    override fun <T> Future<Try<T>>.orTry(fn: (Try.Error) -> Try<T>): Future<Try<T>> {
        return orTry(dispatchQueue, fn)
    }

    override fun <T> Future<Try<T>>.orTryFlat(fn: (Try.Error) -> Future<Try<T>>): Future<Try<T>> {
        return orTryFlat(dispatchQueue, fn)
    }

    override fun <T> Try<Future<T>>.defer(): Future<Try<T>> {
        return defer(dispatchQueue)
    }

    override fun <T> Future.Companion.all(futures: List<Future<T>>): Future<List<T>> {
        return Future.all(dispatchQueue, futures)
    }

    /**
     * Forwards to the List extension in FutureOperations, which calls Future.all with this same
     * queue.
     */
    override fun <T> List<Future<T>>.all(): Future<List<T>> {
        return all(dispatchQueue)
    }

    /**
     * Also forwards to FutureOperations, which collects every future with Future.all and then
     * merges the results with Try.all.
     */
    override fun <T> List<Future<Try<T>>>.tryAll(): Future<Try<List<T>>> {
        return tryAll(dispatchQueue)
    }

    /**
     * The spread operator passes the vararg array on to the queue-taking Future.any.
     */
    override fun <T> Future.Companion.any(vararg futures: Future<T>): Future<T> {
        return Future.any(dispatchQueue, *futures)
    }

    override fun <T> Future.Companion.async(fn: () -> T): Future<T> {
        return Future.async(dispatchQueue, fn)
    }
}
