/*
 * Checks that Timer measures elapsed time in seconds and that Ticker runs its block only once its
 * interval has passed. It also checks that Logger drops messages below logLevel, reading output
 * back from Robolectric's ShadowLog.
 */
package co.evrivik.system

import co.evrivik.logging.LogLevel
import co.evrivik.logging.Logger
import co.evrivik.logging.info
import co.evrivik.logging.time
import co.evrivik.logging.warning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TimingTest {
    @Test
    fun tickersFireOncePerIntervalAndLogsFilterByLevel() {
        val start = Timer.start()
        Thread.sleep(30)
        assertTrue(start.tick().elapsed >= 0.03)

        val ticker = Ticker(0.2)
        // Called before 0.2 s has passed, so the block does not run and the given default comes
        // back.
        assertEquals("waiting", ticker.tick("waiting") { "fired" })
        Thread.sleep(250)
        var ticks = 0
        assertEquals("fired", ticker.tick("waiting") { _, tickCount, _ -> ticks = tickCount; "fired" })
        // tickCount is 2, matching the two tick calls made up to this firing.
        assertEquals(2, ticks)

        Logger.logLevel = LogLevel.Warning
        Logger.info("dropped")
        Logger.warning("kept")
        Logger.logLevel = LogLevel.Info
        Logger.time().info("loaded")
        val messages = ShadowLog.getLogs().map { it.msg }
        // The filter ignores other log lines, and only "kept" passes at the Warning level.
        assertEquals(listOf("kept"), messages.filter { it == "kept" || it == "dropped" })
        // Logger.time() appends the elapsed milliseconds in parentheses, as in "loaded (3 ms)".
        assertTrue(messages.any { Regex("loaded \\(\\d+ ms\\)").matches(it) })
    }
}
