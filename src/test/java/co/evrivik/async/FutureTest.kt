/*
 * Tests Future and DispatchQueue under Robolectric. A continuation runs on the queue it is given,
 * all keeps input order and any takes the first result. A timed waitFor gives null for a
 * never-fulfilled future. A queue runs tasks in order on its own named thread, nested queueAndWait
 * returns, and a future keeps its first value.
 */
package co.evrivik.async

import co.evrivik.functional.Try
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class FutureTest {
    @Test
    fun continuationsRunOnTheirQueueAndCombine() {
        val worker = DispatchQueue("worker")
        val other = DispatchQueue("other")
        val produced = Future.async(worker) { 20 }
        assertEquals("other", produced.map(other) { Thread.currentThread().name }.waitFor())
        // all returns the results in list order, even though they come from different queues.
        assertEquals(listOf(1, 2, 3), Future.all(worker, listOf(Future(1), Future.async(other) { 2 }, produced.map(worker) { 3 })).waitFor())
        // Future<Int>(worker) {} never calls its fulfil function, so any can only return the
        // already-completed 7.
        assertEquals(7, Future.any(worker, Future<Int>(worker) {}, Future(7)).waitFor(1000))
        assertNull(Future<Int>(worker) {}.waitFor(50))
    }

    @Test
    fun queueRunsTasksInOrderOnItsThread() {
        val queue = DispatchQueue("ordered")
        val order = Collections.synchronizedList(mutableListOf<Int>())
        repeat(5) { i -> queue.queue { order.add(i) } }
        assertEquals("ordered", queue.queueAndWait { Thread.currentThread().name })
        assertEquals(listOf(0, 1, 2, 3, 4), order)
        assertEquals(1, queue.queueAndWait { queue.queueAndWait { 1 } })

        with(FutureClientOnDispatchQueue(queue)) {
            assertEquals(6, Future.async { 2 }.map { it * 3 }.waitFor())
            assertEquals(Try.Value(4), Future(Try.success(2)).mapTry { it * 2 }.waitFor())
            assertEquals(-1, Future(Try.error("lost")).catch { -1 }.waitFor())
        }
    }

    @Test
    fun aFutureKeepsItsFirstValue() {
        val queue = DispatchQueue("once")
        var fulfil: (Int) -> Unit = {}
        val future = Future<Int>(queue) { fulfil = it }
        fulfil(1)
        // The second fulfil is ignored, so currentValue and map both see 1.
        fulfil(2)
        assertEquals(1, future.currentValue)
        assertEquals(1, future.map(queue) { it }.waitFor())
    }
}
