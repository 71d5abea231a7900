/*
 * Builds and redraws a deferred-rendering example whose texture and three shader programs come
 * from file watchers. Inside each tick, every resource is fetched, the cube geometry is built
 * once, and a new HelloDeferredRenderer is made when all five exist and any differs from the
 * stored field. The stored fields are both the input to each watch call and the baseline for
 * spotting changes.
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

class HelloDeferred(resourceFs: ResourceFileSystem, deviceConfig: DeviceConfig) {
	private val resources =
		resourceFs.subSystem(Path("examples/helloDeferred/"))
	private val development =
		DevelopmentFileSystem(Path("examples/helloDeferred/"))
	/**
	 * Both systems are rooted at the same example directory, so one relative name such as
	 * texture.jpg resolves in either.
	 */
	private val fileSystem = FallbackFileSystem(development, resources)

	private val textureWatcher =
		fileSystem.fileWatcher("texture.jpg")

	private val pass1Watcher =
		fileSystem.watcher()

	private val pass2Watcher =
		fileSystem.watcher()

	private val pass3Watcher =
		fileSystem.watcher()

	/**
	 * getOrThrow makes construction fail outright without a device, unlike later resources, whose
	 * failures are only logged.
	 */
	private val device = createDevice(deviceConfig).getOrThrow()

	private var texture: Texture? = null
	private var geometry: Geometry? = null

	private var pass1Program: Program? = null
	private var pass2Program: Program? = null
	private var pass3Program: Program? = null

	private var renderer: HelloDeferredRenderer? = null

	private val fps = FPS(1.0)

	fun draw(surface: PlatformRenderingSurface) {
		fps.tick {
			val newTexture = textureWatcher.watch(texture) { file ->
				logError(
					file
						.flatMap { it.readImage() }
						.flatMap { device.createTexture(it) }
				)
			}

			// Built only while geometry is null, so a stored cube is reused and a failed build is
			// tried again next tick.
			val newGeometry = geometry ?: logError(Cube.packed(device), "Cube failed: ")

			// Each pass has its own watcher; its named shader is loaded from the lambda's file
			// system and preprocessed before compiling.
			val newPass1Program = pass1Watcher.watch(pass1Program) { fileSystem ->
				logError(
					device.createProgram(
						"pass1",
						ShaderPreprocessor(ShaderLoader(fileSystem)::load)::process
					)
				)
			}

			val newPass2Program = pass2Watcher.watch(pass2Program) { fileSystem ->
				logError(
					device.createProgram(
						"pass2",
						ShaderPreprocessor(ShaderLoader(fileSystem)::load)::process
					)
				)
			}

			val newPass3Program = pass3Watcher.watch(pass3Program) { fileSystem ->
				logError(
					device.createProgram(
						"pass3",
						ShaderPreprocessor(ShaderLoader(fileSystem)::load)::process
					)
				)
			}

			// Rebuild the renderer only when every resource is available and one of them changed
			if (
				newTexture != null &&
				newGeometry != null &&
				newPass1Program != null &&
				newPass2Program != null &&
				newPass3Program != null &&
				(
					newTexture != texture ||
						newGeometry != geometry ||
						newPass1Program != pass1Program ||
						newPass2Program != pass2Program ||
						newPass3Program != pass3Program
					)
			) {
				// Try captures a throwing constructor, so renderer takes whatever logError yields
				// and the final draw may do nothing.
				renderer = logError(
					Try {
						HelloDeferredRenderer(
							device,
							newTexture,
							newGeometry,
							newPass1Program,
							newPass2Program,
							newPass3Program
						)
					}
				)

				// Fields are stored even if the build failed, so a retry waits until some resource
				// changes again.
				texture = newTexture
				geometry = newGeometry

				pass1Program = newPass1Program
				pass2Program = newPass2Program
				pass3Program = newPass3Program
			}
		}

		// Runs on every call, outside the tick block.
		renderer?.draw(surface)
	}
}
