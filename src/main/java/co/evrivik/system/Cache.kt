package co.evrivik.system

/** A key and its value, which is null where a weakly held value was already collected. */
typealias PartialKeyVal<K, T> = Pair<K, T?>

/**
 * Key-value store whose push reports the entry evicted to make room.
 */
interface Cache<KEY, TYPE> {

    fun pop(key: KEY): TYPE?
    fun push(key: KEY, value: TYPE): PartialKeyVal<KEY, TYPE>?

    fun get(key: KEY, default: () -> TYPE): TYPE
    fun get(key: KEY, default: () -> TYPE, removedConsumer: (PartialKeyVal<KEY, TYPE>) -> Unit): TYPE

    fun get(key: KEY): TYPE?

    fun getSize(): Int

}
