package co.evrivik.system

/**
 * Key-value store whose push reports the entry evicted to make room.
 */
interface Cache<KEY, TYPE> {

    fun pop(key: KEY): TYPE?
    fun push(key: KEY, value: TYPE): Pair<KEY, TYPE>?

    fun get(key: KEY, default: () -> TYPE?): TYPE?
    fun get(key: KEY, default: () -> TYPE?, removedConsumer: (Pair<KEY, TYPE>) -> Unit): TYPE?

    fun get(key: KEY): TYPE?

    val size: Int

}
