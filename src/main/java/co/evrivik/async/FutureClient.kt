/*
 * Declares the operations a future implementation must supply: combining futures, running work
 * asynchronously, mapping and chaining results, and recovering from Try errors. The members are
 * extensions declared inside the interface, so callers need an implementation as receiver in
 * scope, for example through with(client), to call them.
 */
package co.evrivik.async

import co.evrivik.functional.Try

interface FutureClient {
	fun <T> Future.Companion.all(futures: List<Future<T>>): Future<List<T>>
	fun <T> Future.Companion.any(vararg futures: Future<T>): Future<T>
	fun <T> Future.Companion.async(fn: () -> T): Future<T>
	fun <T> Future<T>.whenDone(consumer: (T) -> Unit)
	fun <T, U> Future<T>.map(mapper: (T) -> U): Future<U>
	fun <T, U> Future<T>.flatMap(mapper: (T) -> Future<U>): Future<U>
	fun <T, U> Future<Try<T>>.flatMapTry(mapper: (T) -> Future<Try<U>>): Future<Try<U>>
	fun <T, U> Future<Try<T>>.mapTry(mapper: (T) -> U): Future<Try<U>>
	fun <T, U> Future<Try<T>>.mapTryFlat(mapper: (T) -> Try<U>): Future<Try<U>>
	fun <T, U> Future<T>.flatMapTryFlat(mapper: (T) -> Try<Future<U>>): Future<Try<U>>
	fun <T> Try<Future<T>>.defer(): Future<Try<T>>
	fun <T> Future<T>.peek(fn: (T) -> Unit): Future<T>
	fun <T> Future<Try<T>>.orTry(fn: (Try.Error) -> Try<T>): Future<Try<T>>
	fun <T> Future<Try<T>>.orTryFlat(fn: (Try.Error) -> Future<Try<T>>): Future<Try<T>>
	fun <T> Future<Try<T>>.catch_(catcher: (Exception) -> T): Future<T>
	/**
	 * The default body forwards to catch_, so implementers need only supply catch_.
	 */
	fun <T> Future<Try<T>>.catch(catcher: (Exception) -> T): Future<T> = catch_(catcher)
	fun <T> List<Future<T>>.all(): Future<List<T>>
	fun <T> List<Future<Try<T>>>.tryAll(): Future<Try<List<T>>>
}
