/*
 * Wraps an initializer in FastLazyImpl, an unsynchronized Lazy that recomputes null results.
 */
package co.evrivik.functional

fun <T> flazy(initializer: () -> T): Lazy<T> = FastLazyImpl(initializer)
