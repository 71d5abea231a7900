/*
 * Runs each inherited get under one reentrant lock, so callers enter super.get one at a time.
 */
package co.evrivik.system

import co.evrivik.async.ReentrantLock

class OnceSynchronized<TYPE> : Once<TYPE>() {

    private val lock = ReentrantLock()

    override fun get(producer: () -> TYPE): TYPE {
        return lock {
            super.get(producer)
        }
    }

}
