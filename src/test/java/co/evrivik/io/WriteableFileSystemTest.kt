/*
 * Writes through a sub-system and through an indexed view of a temporary device folder, and checks
 * that content and the given modification dates come back.
 */
package co.evrivik.io

import co.evrivik.functional.Try
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WriteableFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun writesAFileAndReadsItBackWithItsDate() {
        val device = DeviceFileSystem(Path(tmp.root.path))
        // Paths in models are relative to the device's "models" folder, so its "a.txt" is the
        // device's "models/a.txt".
        val models = device.subSystem(Path("models"))
        assertTrue(models.writeFile(Path("a.txt"), "v1".toByteArray(), 1_500_000_000_000) is Try.Value)

        assertEquals("v1", device.text("models/a.txt"))
        assertEquals("v1", models.text("a.txt"))
        assertEquals(1_500_000_000_000, models.lastModified(Path("a.txt")).await().getOrThrow())

        // The indexed view must report the date passed at write time, not the moment of writing.
        val indexed = device.indexed()
        indexed.writeFile(Path("b.txt"), "v2".toByteArray(), 1_400_000_000_000)
        assertEquals("v2", indexed.text("b.txt"))
        assertEquals(1_400_000_000_000, indexed.lastModified(Path("b.txt")).await().getOrThrow())
    }
}
