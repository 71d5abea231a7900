/*
 * Declares a file handle tied to its path and filesystem, with readers that can fail.
 */
package co.evrivik.io

import co.evrivik.functional.Try
import co.evrivik.image.Image

interface File {
    override fun equals(other: Any?): Boolean

    val path: Path
    val fileSystem: FileSystem
    fun readAllBytes(): Try<ByteArray>
    fun readAllText(): Try<String>
    fun readImage(): Try<Image>
}
