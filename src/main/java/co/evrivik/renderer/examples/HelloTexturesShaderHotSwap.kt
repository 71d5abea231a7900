/*
 * Runs the HelloTextures example while its shaders may change on disk. A ProgramLibraryWatching
 * reads programs through a DevelopmentFileSystem, and each draw polls it inside fps.tick. Changed
 * programs go to the current instance's updatePrograms, or a new instance is built instead. Any
 * failure in creating an instance is logged and leaves no instance.
 */
package co.evrivik.renderer.examples

import co.evrivik.functional.Try
import co.evrivik.io.DevelopmentFileSystem
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.logging.logError
import co.evrivik.renderer.Device
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.createDevice
import co.evrivik.renderer.utils.ProgramLibraryWatching
import co.evrivik.renderer.utils.SHADER_LIB_PATH
import co.evrivik.system.FPS

class HelloTexturesShaderHotSwap(private val resourceFs: FileSystem, deviceConfig: DeviceConfig) {

    private val device: Device = createDevice(deviceConfig).getOrThrow()

    private val programLibrary = ProgramLibraryWatching(
        device,
        DevelopmentFileSystem(),
        Path("examples/helloTextures"),
        SHADER_LIB_PATH,
        3
    )

    /**
     * Declared after device and programLibrary because property initializers run in declaration
     * order and createHello reads both.
     */
    private var helloTextures: HelloTextures? = createHello()

    private fun createHello(): HelloTextures? = Try {
        HelloTextures(device, resourceFs, programLibrary)
    }.logError()

    private val fps = FPS(1.0)

    fun draw(surface: PlatformRenderingSurface) {
        fps.tick {
            val updated = programLibrary.watch()
            if (updated.isNotEmpty()) { // Do updates
                // Fall back to a fresh instance when there is none or the update fails
                helloTextures = helloTextures?.updatePrograms(updated) ?: createHello()
            }
        }

        // A null instance, after a failed creation or update, simply skips drawing this frame.
        helloTextures?.draw(surface)
    }

}
