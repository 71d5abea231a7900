/*
 * Drives two hand-fired observables on queues that run tasks inline, so values reach subscribers
 * synchronously. Checks subscribe, map, zipMap, any and all against one event sequence.
 */
package co.evrivik.async

import co.evrivik.functional.tuple
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObservableTest {
    /**
     * Runs each task immediately on the calling thread, so the assertions need no waiting.
     */
    private val inline = DispatchQueue(QueueMethodRef { it() }, "inline")

    private class Source {
        var fire: (Int) -> Unit = {}
        var end: () -> Unit = {}
        // The constructor hands over its fire and end functions, which are kept here to push
        // values and end the stream by hand.
        val observable = Observable<Int>(DispatchQueue(QueueMethodRef { it() }, "inline")) { f, e -> fire = f; end = e }
    }

    @Test
    fun subscribersGetValuesInOrderAndTheEnd() {
        val a = Source()
        val b = Source()
        val seen = mutableListOf<Int>()
        a.observable.subscribe { seen.add(it) }
        val mapped = mutableListOf<Int>().also { list -> a.observable.map(inline) { it * 10 }.subscribe { list.add(it) } }
        val zipped = mutableListOf<Pair<Int, Int>>().also { list -> a.observable.zipMap(inline) { it + 1 }.subscribe { list.add(it) } }
        val merged = Observable.any(inline, a.observable, b.observable)
        val mergedSeen = mutableListOf<Int>().also { list -> merged.subscribe { list.add(it) } }
        val both = Observable.all(inline, a.observable, b.observable)

        a.fire(1)
        b.fire(5)
        a.fire(2)
        a.end()
        // merged has no last value while b is still open, even though a has ended.
        assertEquals(null, merged.last.currentValue)
        b.end()

        assertEquals(listOf(1, 2), seen)
        assertEquals(listOf(10, 20), mapped)
        // zipMap pairs each value with its mapped result: 1 with 2, and 2 with 3.
        assertEquals(listOf(1 to 2, 2 to 3), zipped)
        assertEquals(listOf(1, 5, 2), mergedSeen)
        assertEquals(2, a.observable.last.currentValue)
        assertEquals(2, merged.last.currentValue)
        assertEquals(tuple(2, 5), both.value)
    }
}
