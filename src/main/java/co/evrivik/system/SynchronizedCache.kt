/*
 * Wraps another cache so every call runs under one lock.
 */
package co.evrivik.system

import co.evrivik.async.ReentrantLock

class SynchronizedCache<K, T : Any>(
    private val cache: Cache<K, T>) : Cache<K, T> {

    private val lock = ReentrantLock()

    override fun pop(key: K): T? = lock { cache.pop(key) }

    override fun push(key: K, value: T): PartialKeyVal<K, T>? =
        lock { cache.push(key, value) }

    override fun get(key: K, default: () -> T): T {
        lock.lock()
        // The lock is released while default runs and retaken before the value goes back to the
        // inner cache, so a slow factory doesn't block other threads; another thread may change
        // the cache meanwhile.
        return cache.get(key) {
            lock.unlock()
            val value = default()
            lock.lock()
            value
        }.also { lock.unlock() }
    }

    override fun get(key: K, default: () -> T, removedConsumer: (PartialKeyVal<K, T>) -> Unit): T {
        lock.lock()
        return cache.get(key, {
            lock.unlock()
            val value = default()
            lock.lock()
            value
        }, {
            // The removal callback likewise runs without the lock held.
            lock.unlock()
            removedConsumer(it)
            lock.lock()
        }).also { lock.unlock() }
    }

    override fun get(key: K): T? = lock { cache.get(key) }

    override fun getSize(): Int = lock { cache.getSize() }
}
