/*
 * Lets failures held as Try.Error travel through chains of futures, with every step given the same
 * DispatchQueue. Steps that reshape the Try use map. Steps whose mapper returns a future use
 * flatMap and wrap an existing Try.Error in Future(...), so the chain keeps the same error.
 */
package co.evrivik.async

import co.evrivik.functional.Try
import co.evrivik.functional.or

fun <T, U> Future<Try<T>>.mapTry(queue: DispatchQueue, mapper: (T) -> U): Future<Try<U>> =
    map(queue) { it.map(mapper) }

fun <T, U> Future<Try<T>>.mapTryFlat(
    queue: DispatchQueue,
    mapper: (T) -> Try<U>
): Future<Try<U>> =
    map(queue) { it.flatMap(mapper) }

fun <T, U> Future<Try<T>>.flatMapTry(
    queue: DispatchQueue,
    mapper: (T) -> Future<Try<U>>
): Future<Try<U>> =
    flatMap(queue) {
        // A success gives back the mapper's own future as-is, while an error is wrapped in
        // Future(t) so flatMap still gets a future.
        when (val t = it.map(mapper)) {
            is Try.Value -> t.value
            is Try.Error -> Future(t)
        }
    }

/**
 * Unlike flatMapTry, the input is a plain value, and the mapper itself may fail before it yields a
 * future. On success, the inner future's result is wrapped with Try.success.
 */
fun <T, U> Future<T>.flatMapTryFlat(
    queue: DispatchQueue,
    mapper: (T) -> Try<Future<U>>
): Future<Try<U>> =
    flatMap(queue) { u ->
        when (val t = mapper(u)) {
            is Try.Value -> t.value.map(queue) { Try.success(it) }
            is Try.Error -> Future(t)
        }
    }

fun <T> Future<Try<T>>.catch_(queue: DispatchQueue, catcher: (Exception) -> T): Future<T> =
    map(queue) {
        // Removes the Try layer: the catcher turns the error's exception into a value, so the
        // result is a plain Future<T>.
        when (it) {
            is Try.Value -> it.value
            is Try.Error -> catcher(it.error)
        }
    }

fun <T> Future<Try<T>>.orTry(queue: DispatchQueue, fn: (Try.Error) -> Try<T>): Future<Try<T>> =
    map(queue) {
        it.or(fn)
    }

fun <T> Future<Try<T>>.orTryFlat(queue: DispatchQueue, fn: (Try.Error) -> Future<Try<T>>): Future<Try<T>> =
    flatMap(queue) {
        // Only errors reach fn. A value is wrapped back into a Future so that both branches hand
        // flatMap a future.
        when(it) {
            is Try.Value -> Future(it)
            is Try.Error -> fn(it)
        }
    }

fun <T> Try<Future<T>>.defer(queue: DispatchQueue): Future<Try<T>> =
    when (this) {
        is Try.Value -> value.map(queue) { Try.success(it) }
        is Try.Error -> Future(this)
    }

fun <T> List<Future<T>>.all(queue: DispatchQueue): Future<List<T>> =
    Future.all(queue, this)

fun <T> List<Future<Try<T>>>.tryAll(queue: DispatchQueue): Future<Try<List<T>>> =
    Future.all(queue, this).map(queue) { Try.all(it) }

/**
 * Each read creates a new wrapper around this queue.
 */
val DispatchQueue.futureClient: FutureClient get() = FutureClientOnDispatchQueue(this)
