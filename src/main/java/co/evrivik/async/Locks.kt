/*
 * ReentrantLock's call operator runs a block between lock and unlock, and it backs
 * AtomicReference, whose get, set and updates all take that lock. Condition wraps a one-count
 * CountDownLatch instead.
 */
package co.evrivik.async

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ReentrantLock : java.util.concurrent.locks.ReentrantLock() {
    /** Runs [fn] while holding this lock. */
    inline operator fun <T> invoke(fn: () -> T): T {
        lock()
        try {
            return fn()
        } finally {
            // Unlock sits in finally, so the lock is freed when fn throws; in AtomicReference a
            // throwing update therefore leaves the old value in place.
            unlock()
        }
    }
}

/**
 * A one-time signal: once signaled it stays so, and a wait that starts after the signal returns
 * at once.
 */
class Condition {
    private val latch = CountDownLatch(1)

    val signaled: Boolean get() = latch.count == 0L

    fun signalAll() = latch.countDown()

    fun waitFor() = latch.await()

    fun waitFor(timeoutMillis: Int) {
        // The result of await is dropped, so a timeout and a signal look alike here; read signaled
        // afterwards to tell them apart.
        latch.await(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
    }
}

/**
 * A reference whose updates run under a lock, so each update function runs exactly once.
 */
class AtomicReference<T>(private var value: T) {
    private val lock = ReentrantLock()

    fun get(): T = lock { value }

    fun set(v: T) = lock { value = v }

    /** Returns the value before the update. */
    fun getAndUpdate(fn: (T) -> T): T = lock { value.also { value = fn(it) } }

    /** As getAndUpdate, but skips the update and returns null while another thread holds the lock. */
    fun tryGetAndUpdate(fn: (T) -> T): T? {
        if (!lock.tryLock()) return null
        try {
            return value.also { value = fn(it) }
        } finally {
            lock.unlock()
        }
    }
}

typealias AtomicInt = java.util.concurrent.atomic.AtomicInteger
