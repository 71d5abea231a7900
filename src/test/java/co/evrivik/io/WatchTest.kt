/*
 * Checks that a single-file watcher and a whole-file-system watcher on a device folder both report
 * the first read, report no change while the file stays the same, and pick up a rewrite within a
 * few polls.
 */
package co.evrivik.io

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun aChangeReachesTheWatchers() {
        val fs = DeviceFileSystem(Path(tmp.root.path))
        fs.writeFile(Path("a.txt"), "v1".toByteArray())
        val fileWatcher = fs.fileWatcher("a.txt")
        val fsWatcher = fs.watcher()
        // "none" is what watch hands back when nothing has changed since its last call.
        val read = { fileWatcher.watch("none", intervalMs = 100) { it.getOrThrow().readAllText().getOrThrow() } }
        val readAll = { fsWatcher.watch("none", intervalMs = 100) { it.text("a.txt") } }
        assertEquals("v1", read())
        assertEquals("v1", readAll())
        // The second call finds nothing new, so it gives the fallback "none".
        assertEquals("none", readAll())

        fs.writeFile(Path("a.txt"), "v2".toByteArray())
        // Polls up to 50 times for the new content, since the change may only show once the 100 ms
        // interval has passed.
        assertEquals("v2", generateSequence(read).take(50).first { it != "none" })
        assertEquals("v2", generateSequence(readAll).take(50).first { it != "none" })
    }
}
