/*
 * Holds a File's contents fully in memory. The stream is read to its end once at construction, so
 * every read method works on that byte array and the caller may close the stream afterwards.
 */
package co.evrivik.io

import co.evrivik.functional.Try
import co.evrivik.image.BitmapImage
import java.io.InputStream

/**
 * A File created from a stream. Android specific.
 */
class StreamingFile(override val path: Path, override val fileSystem: FileSystem, stream: InputStream) : File {
  private val bytes = stream.readBytes()

  override fun readAllBytes(): Try<ByteArray> = Try.success(bytes)

  override fun readAllText(): Try<String> = try {
    // Kotlin's String(ByteArray) decodes as UTF-8 and replaces malformed bytes rather than
    // throwing.
    Try.Value(String(bytes))
  } catch (e: Exception) {
    Try.Error(e)
  }

  override fun readImage(): Try<BitmapImage> = bitmapFromBytes(bytes)

  /**
   * Compares only contents, so files at different paths with equal bytes are equal.
   */
  override fun equals(other: Any?) = if (other is StreamingFile) bytes.contentEquals(other.bytes) else false
}
