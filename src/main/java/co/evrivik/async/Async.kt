package co.evrivik.async

import java.util.concurrent.atomic.AtomicReference

/**
 * Queues the given function on this queue, then blocks until that function completes.
 * If this queue targets the calling thread, the function is run directly instead.
 *
 * Parameters:
 * @param timeoutMillis: The maximum duration (in milliseconds) to block for.  If exceeded, this method will return null.
 * @param fn: The function to execute asynchronously on this queue, and to block until completed
 */
fun <T> DispatchQueue.queueAndWait(timeoutMillis: Int?, fn: () -> T?): T? {
	// Queuing and then blocking here would deadlock, because the queued function could only run on
	// this same thread. So it runs inline.
	if (targetsThisThread() == true) {
		return fn()
	}
	// An AtomicReference carries the result from the queue's thread to the waiting caller.
	val returnValue = AtomicReference<T?>(null)
	val condition = Condition()

	queue {
		val value = fn()
		returnValue.set(value)
		condition.signalAll()	// Wakes the caller waiting below
	}

	// The function we ran on the queue may have already completed.
	if (returnValue.get() != null) return returnValue.get()

	// A null timeout waits until signalAll. A timed-out wait returns whatever the reference holds,
	// possibly null.
	if (timeoutMillis != null) {
		condition.waitFor(timeoutMillis)
	} else {
		condition.waitFor()
	}

	return returnValue.get()
}

// Waits without a timeout.
fun <T> DispatchQueue.queueAndWait(fn: () -> T?): T? {
	return this.queueAndWait(null, fn)
}

/**
 * queueAndWait with the queue as first argument: blocks until [fn] completes, giving its value, or
 * throwing on the caller what [fn] threw.
 */
@JvmName("queueAndWaitOn")
fun <T> queueAndWait(queue: DispatchQueue, fn: () -> T): T = queue.queueAndWait { runCatching(fn) }!!.getOrThrow()

@JvmName("queueAndWaitOn")
fun <T> queueAndWait(queue: DispatchQueue, timeoutMillis: Int?, fn: () -> T?): T? = queue.queueAndWait(timeoutMillis, fn)
