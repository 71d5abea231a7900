/*
 * Exercises Try, a value-or-error result: chains of map and flatMap, collecting a list with all,
 * turning thrown exceptions into errors, recovering with or, and matching or collecting a pair of
 * results built by tuple.
 */
package co.evrivik.functional

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TryTest {
    @Test
    fun chainKeepsTheFirstError() {
        // After the first flatMap fails, the later map and flatMap lambdas are skipped, so
        // "second" never replaces "first".
        val failed = Try.success(2)
            .map { it * 3 }
            .flatMap { Try.error("first") }
            .map { it.toString() }
            .flatMap<String> { Try.error("second") }
        assertEquals("first", (failed as Try.Error).error.message)
        // getOrThrow must throw the very exception held in the Error, which the next assertion
        // checks by identity.
        val thrown = try { failed.getOrThrow(); null } catch (e: Exception) { e }
        assertSame(failed.error, thrown)
        assertEquals(Try.Value(6), Try.success(2).map { it * 3 })

        // all stops at the first Error in list order, so "a" wins over "b"; with only values it
        // gives the list of them.
        val all = Try.all(listOf(Try.success(1), Try.error("a"), Try.error("b")))
        assertEquals("a", (all as Try.Error).error.message)
        assertEquals(Try.Value(listOf(1, 2)), Try.all(listOf(Try.success(1), Try.success(2))))
    }

    @Test
    fun exceptionsBecomeErrorsAndErrorsRecover() {
        assertTrue(Try { error("boom") } is Try.Error)
        assertTrue(Try.success(1).map { it / 0 } is Try.Error)
        assertEquals(Try.Value(5), Try.error("x").or { Try.success(5) })
        assertEquals(
            "first only",
            tuple(Try.success(1), Try.error("no")).matchCombinations({ _, _ -> "both" }, { _, _ -> "first only" }, { _, _ -> "second only" }, { _, _ -> "neither" })
        )
        assertEquals(Tuple2(1, "a"), tuple(Try.success(1), Try.success("a")).tryAll().getOrThrow())
        // all over a tuple that holds a null gives null rather than a tuple.
        assertEquals(null, all(tuple(1, null as String?)))
    }
}
