/*
 * Writes a text file with mixed line endings and a small PNG into a temporary device folder, then
 * reads them back through a File as raw bytes, text, lines and a decoded image.
 */
package co.evrivik.io

import co.evrivik.image.BitmapImage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun readsBytesTextLinesAndAnImage() {
        val fs = DeviceFileSystem(Path(tmp.root.path))
        // A blank 3 by 2 ARGB image encoded to PNG in memory with ImageIO, so the test needs no
        // image asset.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        fs.writeFile(Path("lines.txt"), "a\r\nb\nc".toByteArray())
        fs.writeFile(Path("image.png"), png)

        val file = fs.fileAt(Path("lines.txt")).await().getOrThrow()
        assertArrayEquals("a\r\nb\nc".toByteArray(), file.readAllBytes().getOrThrow())
        // readAllText keeps the "\r\n" as written; only readLines splits, on "\r\n" and "\n"
        // alike.
        assertEquals("a\r\nb\nc", file.readAllText().getOrThrow())
        assertEquals(listOf("a", "b", "c"), file.readLines().getOrThrow())
        // The decoded image is expected as a BitmapImage whose size matches the encoded 3 by 2.
        val image = fs.fileAt(Path("image.png")).await().getOrThrow().readImage().getOrThrow() as BitmapImage
        assertEquals(3, image.width)
        assertEquals(2, image.height)
    }
}
