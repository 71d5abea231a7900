/*
 * Rebuilds a HelloTextures whenever the watcher of a DevelopmentFileSystem fires, and draws the
 * current instance on every call.
 */
package co.evrivik.renderer.examples

import co.evrivik.functional.Try
import co.evrivik.io.DevelopmentFileSystem
import co.evrivik.io.FileSystem
import co.evrivik.io.watcher
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.system.FPS

class HelloTexturesHotSwap(resourceFs: FileSystem, private val deviceConfig: DeviceConfig) {

    private var helloTextures: HelloTextures? = null

    private val fileSystemWatcher = DevelopmentFileSystem().watcher()

    private val fps = FPS(1.0)

    fun draw(surface: PlatformRenderingSurface) {
        fps.tick {

            // The watcher is handed the current instance, and its result becomes the new one. The
            // block builds a HelloTextures from the file system it receives.
            helloTextures = fileSystemWatcher.watch(helloTextures) { fileSystem ->

                val result: Try<HelloTextures> = try {
                    // Any Exception from the constructor becomes a Try.Error instead of escaping
                    // draw.
                    Try.Value(HelloTextures(fileSystem, deviceConfig))
                } catch (e: Exception) {
                    Try.Error(e)
                }
                // On failure keep the previously loaded textures
                when (result) {
                    is Try.Value -> result.value
                    is Try.Error -> {
                        println(result.error)
                        helloTextures
                    }
                }
            }
        }

        // Nothing is drawn until a build has succeeded, because helloTextures starts as null.
        helloTextures?.draw(surface)
    }
}
