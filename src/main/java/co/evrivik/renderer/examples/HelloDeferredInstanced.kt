/*
 * Draws a three-pass deferred, instanced cube scene and rebuilds its GPU resources when their
 * source files change. On each draw call, inside an FPS tick, watchers supply the texture and
 * three shader programs, and the cube geometry is built once. When every input exists and any of
 * them differs from the cached set, a new HelloDeferredInstancedRenderer is constructed. The
 * cached fields carry state from frame to frame, and the current renderer draws on every call,
 * outside the tick block.
 */
package co.evrivik.renderer.examples

import co.evrivik.functional.Try
import co.evrivik.io.DevelopmentFileSystem
import co.evrivik.io.FallbackFileSystem
import co.evrivik.io.Path
import co.evrivik.io.ResourceFileSystem
import co.evrivik.io.fileWatcher
import co.evrivik.io.subSystem
import co.evrivik.io.watcher
import co.evrivik.logging.logError
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.Geometry
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.Program
import co.evrivik.renderer.Texture
import co.evrivik.renderer.createDevice
import co.evrivik.renderer.geometry.Cube
import co.evrivik.renderer.utils.ShaderLoader
import co.evrivik.renderer.utils.ShaderPreprocessor
import co.evrivik.system.FPS

/**
 * 3 pass deferred rendering example with instancing
 */
class HelloDeferredInstanced(resourceFs: ResourceFileSystem, deviceConfig: DeviceConfig) {
    private val resources = resourceFs.subSystem(Path("examples/helloDeferred/"))
    private val development = DevelopmentFileSystem(Path("examples/helloDeferred/"))
    /**
     * The development tree is passed ahead of the bundled resources, and both are rooted at the
     * same example path.
     */
    private val fileSystem = FallbackFileSystem(development, resources)

    private val textureWatcher = fileSystem.fileWatcher("texture.jpg")
    private val pass1Watcher = fileSystem.watcher()
    private val pass2Watcher = fileSystem.watcher()
    private val pass3Watcher = fileSystem.watcher()

    private val device = createDevice(deviceConfig).getOrThrow()

    private var renderer: HelloDeferredInstancedRenderer? = null
    private var texture: Texture? = null
    private var geometry: Geometry? = null
    private var pass1Program: Program? = null
    private var pass2Program: Program? = null
    private var pass3Program: Program? = null

    private val fps = FPS(1.0)

    fun draw(surface: PlatformRenderingSurface) {
        fps.tick {
            // The cached texture is handed to the watcher, and the block only builds a
            // replacement; a read or upload failure is logged and yields null.
            val texture = textureWatcher.watch(texture) {
                it.flatMap { it.readImage() }
                    .flatMap { device.createTexture(it) }
                    .logError()
            }

            // The cube is created only while no geometry is cached, so a failure is logged and
            // retried on a later frame.
            val geometry = geometry ?: Cube.packed(device).logError("Cube failed")

            val pass1 = pass1Watcher.watch(pass1Program) {
                // Each pass builds a fresh preprocessor over the loader for the watcher's input,
                // so shader includes resolve through the same file system.
                val preprocessor = ShaderPreprocessor(ShaderLoader(it)::load)
                device.createProgram("pass1Indexed", preprocessor::process).logError()
            }

            val pass2 = pass2Watcher.watch(pass2Program) {
                val preprocessor = ShaderPreprocessor(ShaderLoader(it)::load)
                device.createProgram("pass2", preprocessor::process).logError()
            }

            val pass3 = pass3Watcher.watch(pass3Program) {
                val preprocessor = ShaderPreprocessor(ShaderLoader(it)::load)
                device.createProgram("pass3", preprocessor::process).logError()
            }


            if (texture != null && geometry != null && pass1 != null && pass2 != null && pass3 != null) {
                // Identity against the cached fields decides the rebuild, so a frame with
                // unchanged inputs keeps the existing renderer.
                if (texture != this.texture
                    || geometry != this.geometry
                    || pass1 != this.pass1Program
                    || pass2 != this.pass2Program
                    || pass3 != this.pass3Program) {

                    val result: Try<HelloDeferredInstancedRenderer> = try {
                        Try.Value(HelloDeferredInstancedRenderer(device, texture, geometry, pass1, pass2, pass3))
                    } catch (err: Exception) {
                        Try.Error(err)
                    }
                    // A constructor failure is logged, and the renderer becomes whatever logError
                    // yields for the error.
                    this.renderer = result.logError()

                    // Inputs are cached even when construction failed, so the same set is not
                    // retried until a watcher or the geometry yields a new value.
                    this.texture = texture
                    this.geometry = geometry
                    this.pass1Program = pass1
                    this.pass2Program = pass2
                    this.pass3Program = pass3
                }
            }
        }


        // This runs on every call; while no renderer exists, nothing is drawn.
        renderer?.draw(surface)
    }
}
