/*
 * Covers the system caches. LinkedMapCache evicts the least recently used entry and reports it,
 * and StrongWeakCache keeps entries pushed out of its strong part reachable while they are
 * referenced elsewhere. WeakCache holds values weakly, and StrictSynchronizedCache builds a
 * missing value once and passes evictions to a callback.
 */
package co.evrivik.system

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CacheTest {
    @Test
    fun pushPopAndEvictionAsEachCacheIsWritten() {
        val lru = LinkedMapCache<String, Int>(2)
        lru.push("a", 1)
        lru.push("b", 2)
        lru.get("a")
        // Reading "a" made it the most recent, so pushing "c" into a full cache of two evicts "b"
        // and returns it.
        assertEquals("b" to 2, lru.push("c", 3))
        assertEquals(3, lru.pop("c"))
        assertEquals(1, lru.getSize())
        assertEquals(4, lru.get("d") { 4 })

        val strongWeak = StrongWeakCache<String, String>(2, 2)
        val kept = "kept"
        strongWeak.push("k", kept)
        strongWeak.push("x", "x")
        strongWeak.push("y", "y")
        // "k" left the strong part after x and y were pushed, but the local kept still refers to
        // its value, so the weak part finds it. getSize counts all three.
        assertEquals(kept, strongWeak.get("k"))
        assertEquals(3, strongWeak.getSize())

        val weak = WeakCache<String, String>(2)
        assertEquals(kept, weak.get("k") { kept })
        assertEquals(kept, weak.pop("k"))
        assertNull(weak.get("k"))

        var built = 0
        val cache = StrictSynchronizedCache(LinkedMapCache<String, Int>(2))
        assertEquals(7, cache.get("n") { built++; 7 })
        assertEquals(7, cache.get("n") { built++; 8 })
        val evicted = mutableListOf<PartialKeyVal<String, Int>>()
        cache.get("o", { 1 }) { evicted.add(it) }
        cache.get("p", { 2 }) { evicted.add(it) }
        // The capacity is two, so "o" fits beside "n" and "p" evicts "n". The second get of "n"
        // was a hit, so built stays at 1.
        assertEquals(listOf("n" to 7), evicted)
        assertEquals(1, built)
    }

    @Test
    fun aKeyPushedAgainAfterEvictionLeavesNoStaleWeakCopy() {
        val strongWeak = StrongWeakCache<String, String>(2, 2)
        val old = "old"
        strongWeak.push("k", old)
        strongWeak.push("x", "x")
        strongWeak.push("y", "y")
        strongWeak.push("k", "new")
        assertEquals("new", strongWeak.pop("k"))
        // Pushing "k" again must drop its weak copy of "old", or get would return "old" after the
        // new value is popped.
        assertNull(strongWeak.get("k"))
    }
}
