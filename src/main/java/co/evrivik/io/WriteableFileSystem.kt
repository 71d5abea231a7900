package co.evrivik.io

import co.evrivik.functional.Try

/**
 * The interface for a file system that can write.
 */
interface WriteableFileSystem : FileSystem {
  /**
   * Writes [bytes] to [path] with an optional [lastModified] timestamp.
   */
  fun writeFile(path: Path, bytes: ByteArray, lastModified: Long? = null): Try<Unit>
}
