/*
 * Covers edge rules of the file systems against a LocalServer: refetching a body cut short, which
 * date an indexed network source reports, how a watcher's error sensitivity decides whether a
 * vanished file counts as a change, and that HTTP dates round-trip on several threads. The server
 * is stopped after each test so its port is freed.
 */
package co.evrivik.io

import co.evrivik.functional.Try
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileSystemRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = LocalServer()

    @After fun stop() = server.stop()

    @Test fun aBodyCutShortIsFetchedAgainUpToTenTimes() {
        // The space and the plus must survive the request's URL encoding for the server to find
        // this key.
        server.files["my docs/a+b.txt"] = "whole".toByteArray()
        val fs = NetworkFileSystem(server.url)
        // Two truncated GETs, then a whole one: three GETs in all, as asserted below.
        server.truncate.set(2)
        assertEquals("whole", fs.text("my docs/a+b.txt"))
        assertEquals(3, server.gets.get())

        server.gets.set(0)
        // Ten truncated bodies use up every try; the count shows exactly ten GETs and no more.
        server.truncate.set(10)
        assertTrue(fs.fileAt(Path("my docs/a+b.txt")).await() is Try.Error)
        assertEquals(10, server.gets.get())
    }

    @Test fun withoutAUsableIndexDateTheServerIsAsked() {
        server.files["a.txt"] = "a".toByteArray()
        server.dates["a.txt"] = 1_600_000_000_000
        server.files["b.txt"] = "b".toByteArray()
        server.dates["b.txt"] = 1_500_000_000_000
        // a.txt's index date cannot be parsed, so the server's Last-Modified is used; b.txt's
        // index date wins over the server's different one.
        server.files["index.json"] = """{"index": {"a.txt": "not a date", "b.txt": "${httpDate(1_400_000_000_000)}"}}""".toByteArray()
        val indexed = NetworkFileSystem(server.url).indexed()
        assertEquals(1_600_000_000_000, indexed.lastModified(Path("a.txt")).await().getOrThrow())
        assertEquals(1_400_000_000_000, indexed.lastModified(Path("b.txt")).await().getOrThrow())

        // Without index.json, b.txt's date falls back to its Last-Modified header.
        server.files.remove("index.json")
        assertEquals(1_500_000_000_000, NetworkFileSystem(server.url).indexed().lastModified(Path("b.txt")).await().getOrThrow())
    }

    @Test fun aFileTurningIntoAnErrorIsAChangeAboveLowSensitivity() {
        val fs = DeviceFileSystem(Path(tmp.root.path))
        fs.writeFile(Path("a.txt"), "v1".toByteArray())
        val low = FileWatcher(Path("a.txt"), fs, FileWatch.ErrorSensitivity.LOW)
        val medium = FileWatcher(Path("a.txt"), fs, FileWatch.ErrorSensitivity.MEDIUM)
        // The first watch reports the existing file as a Value at both sensitivities.
        assertTrue(low.watch(null, intervalMs = 100) { it } is Try.Value)
        assertTrue(medium.watch(null, intervalMs = 100) { it } is Try.Value)

        // Deleted behind the file system's back; a watch result of null means no change was
        // reported.
        java.io.File(tmp.root, "a.txt").delete()
        // LOW never reports the file turning into an error across four polls.
        assertEquals(listOf<Try<File>>(), List(4) { low.watch(null, intervalMs = 100) { it } }.filterNotNull())
        // MEDIUM reports the error exactly once; the three polls after it give null.
        assertTrue(List(4) { medium.watch(null, intervalMs = 100) { it } }.filterNotNull().single() is Try.Error)
    }

    @Test fun httpDatesParseRightOnSeveralThreadsAtOnce() {
        val wrong = java.util.concurrent.atomic.AtomicInteger()
        val threads = List(4) { t ->
            Thread {
                // Each thread round-trips its own instant, a day apart, so any result taken from
                // another thread's value counts as wrong.
                val millis = 1_400_000_000_000 + t * 86_400_000L
                repeat(2000) { if (parseHttpDate(httpDate(millis)).optional != millis) wrong.incrementAndGet() }
            }
        }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(0, wrong.get())
    }
}
