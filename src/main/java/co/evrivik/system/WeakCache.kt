/*
 * Stores values behind WeakReferences in a LinkedMapCache, so the collector may clear entries and
 * lookups then return null or rebuild the value.
 */
package co.evrivik.system

import java.lang.ref.WeakReference

class WeakCache<K, T : Any> constructor(
    capacity: Int) : Cache<K, T> {

    private val cache = LinkedMapCache<K, WeakReference<T>>(capacity)

    override fun pop(key: K): T? = cache.pop(key)?.get()

    override fun push(key: K, value: T): PartialKeyVal<K, T>? =
        cache.push(key, WeakReference(value))?.let {
            // Evicted entries come back with their current referent, which may already be null.
            it.second?.let { reference -> it.first to reference.get() }
        }

    override fun get(key: K, default: () -> T): T {
        // Keeps a fresh value strongly reachable until get() reads it; if a stored reference was
        // already cleared, default runs again and its result replaces the entry.
        var element: T? = null
        return cache.get(key) {
            element = default()
            WeakReference(element!!)
        }.get() ?: (element ?: default()).also { cache.push(key, WeakReference(it)) }
    }

    override fun get(key: K, default: () -> T, removedConsumer: (PartialKeyVal<K, T>) -> Unit): T {
        fun consumeWeak(keyRef: PartialKeyVal<K, WeakReference<T>>) =
            keyRef.second?.let { removedConsumer(keyRef.first to it.get()) }
        var element: T? = null
        return cache.get(key, {
            element = default()
            WeakReference(element!!)
        }, ::consumeWeak).get() ?: (element ?: default()).also { cache.push(key, WeakReference(it))?.let(::consumeWeak) }
    }

    override fun get(key: K): T? = cache.get(key)?.get()

    override fun getSize(): Int = cache.getSize()
}
