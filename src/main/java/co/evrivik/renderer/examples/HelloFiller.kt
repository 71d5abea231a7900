/*
 * Loads three images from the examples/helloFiller resources as device textures and draws them
 * through a HelloFillerRenderer. On each draw call, the watchers run inside the FPS tick block,
 * and a new renderer is built only when all three textures exist and at least one of them differs
 * from the held one. The current renderer is drawn on every call, outside that block.
 */
package co.evrivik.renderer.examples

import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.io.ResourceFileSystem
import co.evrivik.io.fileWatcher
import co.evrivik.io.subSystem
import co.evrivik.logging.logError
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.Texture
import co.evrivik.renderer.createDevice
import co.evrivik.system.FPS

class HelloFiller(resourceFs: ResourceFileSystem, deviceConfig: DeviceConfig) {

    private var renderer: HelloFillerRenderer? = null
    private val resources = resourceFs.subSystem(Path("examples/helloFiller/"))
    private val fileSystem = resources
    /**
     * Each watcher receives the currently held texture and a loader that reads the image, creates
     * a device texture from it and logs any failure along the chain.
     */
    private val textureWatcher1 = fileSystem.fileWatcher("t256_256.jpg")
    private val textureWatcher2 = fileSystem.fileWatcher("t512_256.jpg")
    private val textureWatcher3 = fileSystem.fileWatcher("t256_512.jpg")
    /**
     * The device is created eagerly, so a failed device creation throws out of the constructor.
     */
    private val device = createDevice(deviceConfig).getOrThrow()
    private var texture1: Texture? = null
    private var texture2: Texture? = null
    private var texture3: Texture? = null
    private val fps = FPS(1.0)

    fun draw(surface: PlatformRenderingSurface) {
        fps.tick {
            val newTexture1 = textureWatcher1.watch(texture1) { file -> file.flatMap { it.readImage() }.flatMap { device.createTexture(it) }.logError() }
            val newTexture2 = textureWatcher2.watch(texture2) { file -> file.flatMap { it.readImage() }.flatMap { device.createTexture(it) }.logError() }
            val newTexture3 = textureWatcher3.watch(texture3) { file -> file.flatMap { it.readImage() }.flatMap { device.createTexture(it) }.logError() }
            // Rebuild the renderer only once all textures are loaded and at least one of them changed
            if (newTexture1 != null && newTexture2 != null && newTexture3 != null && (newTexture1 != texture1 || newTexture2 != texture2 || newTexture3 != texture3)) {
                // Try catches a failed construction and logs it, so the error does not propagate
                // out of draw.
                renderer = Try { HelloFillerRenderer(device, newTexture1, newTexture2, newTexture3, fileSystem) }.logError()
            }
            // Null results are stored too, so a texture that failed earlier counts as changed once
            // it loads: null followed by a texture triggers a rebuild.
            texture1 = newTexture1
            texture2 = newTexture2
            texture3 = newTexture3
        }
        // Nothing is drawn until a renderer has been built successfully.
        renderer?.draw(surface)
    }
}
