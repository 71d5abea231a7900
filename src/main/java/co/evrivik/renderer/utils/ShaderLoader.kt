/*
 * Reads a shader source file by resolving its handle with waitFor and then reading all of its
 * text. A failure at either step is logged and gives an empty string instead of an error, so
 * callers always receive a String.
 */
package co.evrivik.renderer.utils

import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.logging.Logger
import co.evrivik.logging.error

class ShaderLoader(
        private val fileSystem: FileSystem
) {
    fun load(locator: String): String {
        val result = fileSystem
                .fileAt(Path(locator))
                .waitFor()
                .flatMap {
                    it.readAllText()
                }

        return when (result) {
            is Try.Value -> {
                result.value
            }

            is Try.Error -> {
                Logger.error("Failed to load \"$locator\" with error ${result.error}")

                ""
            }
        }
    }
}
