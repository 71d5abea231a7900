/*
 * Serves models/a.txt from a LocalServer and checks that a NetworkFileSystem rooted at "models"
 * reads it and reports it with its Last-Modified date, while a missing file gives an error for
 * reads and dates and false for exists.
 */
package co.evrivik.io

import co.evrivik.functional.Try
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkFileSystemTest {
    private val server = LocalServer()

    @After fun stop() = server.stop()

    @Test fun fetchesFilesUnderTheServerUrlWithTheirDates() {
        server.files["models/a.txt"] = "hello".toByteArray()
        server.dates["models/a.txt"] = 1_600_000_000_000
        // The root goes in front of every path, so "a.txt" asks the server for "models/a.txt".
        val fs = NetworkFileSystem(server.url, root = Path("models"))

        assertEquals("hello", fs.text("a.txt"))
        assertTrue(fs.exists(Path("a.txt")).await())
        assertEquals(1_600_000_000_000, fs.lastModified(Path("a.txt")).await().getOrThrow())
        assertTrue(fs.fileAt(Path("missing.txt")).await() is Try.Error)
        assertFalse(fs.exists(Path("missing.txt")).await())
        assertTrue(fs.lastModified(Path("missing.txt")).await() is Try.Error)
    }
}
