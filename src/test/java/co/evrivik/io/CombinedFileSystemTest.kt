/*
 * Checks how file systems stack: a network source whose dates come from index.json, a device
 * folder, one that reads the newer of two sources, one that falls back when the first lacks a
 * file, and one that joins network, disk cache and app assets. The local file's date is set just
 * before and just after the index date to flip which source wins.
 */
package co.evrivik.io

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CombinedFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun choosesAndCachesBetweenANetworkAndALocalSource() {
        // Milliseconds; the local copy is later written 1000 ms either side of this, so the date
        // comparison has a clear winner.
        val d1 = 1_600_000_000_000
        val server = LocalServer()
        // a.txt has no Last-Modified header: its date comes from index.json.
        server.files["index.json"] = """{"index": {"a.txt": "${httpDate(d1)}"}}""".toByteArray()
        server.files["a.txt"] = "net".toByteArray()
        val indexed = NetworkFileSystem(server.url).indexed()
        assertEquals(d1, indexed.lastModified(Path("a.txt")).await().getOrThrow())

        val local = DeviceFileSystem(Path(tmp.root.path))
        val newer = DateCompareFileSystem(indexed, local)
        // The local copy is one second older than the indexed date, so the network's "net" is
        // read.
        local.writeFile(Path("a.txt"), "local".toByteArray(), d1 - 1000)
        assertEquals("net", newer.text("a.txt"))
        local.writeFile(Path("a.txt"), "local".toByteArray(), d1 + 1000)
        assertEquals("local", newer.text("a.txt"))
        // b.txt exists only on the device, so the network side fails and the fallback reads the
        // local copy.
        local.writeFile(Path("b.txt"), "local b".toByteArray())
        assertEquals("local b", FallbackFileSystem(indexed, local).text("b.txt"))

        // Network, cached on disk, and the app's assets: the cached copy outlives the server.
        val uptodate = UptodateFileSystem(server.url, ApplicationContext(RuntimeEnvironment.getApplication()))
        assertEquals("net", uptodate.text("a.txt"))
        assertEquals(File("src/main/assets/avatar/shaders/quad.vert").readText(), uptodate.text("avatar/shaders/quad.vert"))
        // With the server stopped, a.txt must still read "net", served from the copy the earlier
        // read left on disk.
        server.stop()
        assertEquals("net", uptodate.text("a.txt"))
    }
}
