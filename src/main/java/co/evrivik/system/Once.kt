/*
 * Memoizes the first producer's result; later producers are never called.
 */
package co.evrivik.system

/**
 * Keeps the first value that get produces and answers it to every later get.
 */
open class Once<T> {
    /**
     * A flag kept apart from value, so a producer that returns null still runs only once.
     */
    private var produced = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    open fun get(producer: () -> T): T {
        if (!produced) {
            value = producer()
            produced = true
        }
        return value as T
    }
}
