/*
 * Wraps another Cache so that every call runs under one lock, one call at a time. The default and
 * removedConsumer callbacks also run while that lock is held. Calls made straight on the wrapped
 * cache, bypassing this wrapper, are not covered by the lock.
 */
package co.evrivik.system

import co.evrivik.async.ReentrantLock

class StrictSynchronizedCache<KEY, TYPE>(private val cache: Cache<KEY, TYPE>) : Cache<KEY, TYPE> {

    private val lock = ReentrantLock()

    override fun pop(key: KEY): TYPE? {
        return lock { cache.pop(key) }
    }

    override fun push(key: KEY, value: TYPE): PartialKeyVal<KEY, TYPE>? {
        return lock { cache.push(key, value) }
    }

    override fun get(key: KEY, default: () -> TYPE): TYPE {
        return lock { cache.get(key, default) }
    }

    override fun get(key: KEY, default: () -> TYPE, removedConsumer: (PartialKeyVal<KEY, TYPE>) -> Unit): TYPE {
        return lock { cache.get(key, default, removedConsumer) }
    }

    override fun get(key: KEY): TYPE? {
        return lock { cache.get(key) }
    }

    override fun getSize(): Int {
        return lock { cache.getSize() }
    }

}
