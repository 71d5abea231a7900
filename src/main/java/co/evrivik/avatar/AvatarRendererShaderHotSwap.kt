/*
 * Wraps a production avatar renderer so shader programs can be replaced while it runs. On each
 * draw, a ticker decides whether to ask a watching program library for changed programs. Any
 * programs it returns are pushed into the wrapped renderer before drawing. Every other
 * AvatarRenderer call passes straight through to the wrapped renderer. The factory builds the
 * production renderer from the same library that the wrapper later watches.
 */
package co.evrivik.avatar

import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.io.DevelopmentFileSystem
import co.evrivik.io.FileSystem
import co.evrivik.math.Col
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.renderer.Device
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.utils.ProgramLibraryWatching
import co.evrivik.renderer.utils.SHADER_LIB_PATH
import co.evrivik.system.Ticker

/**
 * Wrapper over the AvatarRenderer that watches a specific directory to see if shaders have been
 * changed and if so hotswaps them.
 */
class AvatarRendererShaderHotSwap(
        private val programLibrary: ProgramLibraryWatching,
        private var renderer: AvatarRendererProduction)
    : AvatarRenderer {
    // Avoid checking the filesystem for new shaders every frame.
    private val ticker = Ticker(1.0)

    companion object {
        fun create(
                resourceFs: FileSystem, device: Device, width: Int, height: Int)
                : Try<AvatarRendererShaderHotSwap> {
            // Shaders are read through a DevelopmentFileSystem, not through resourceFs. This one
            // instance is handed to the production renderer and kept by the wrapper, so watched
            // changes target the programs that renderer was built from.
            val library = ProgramLibraryWatching(
                    device, DevelopmentFileSystem(), AVATAR_SHADER_PATH, SHADER_LIB_PATH, 16)

            // If AvatarRendererProduction.create fails, that failure is returned as is and no
            // wrapper is built.
            return AvatarRendererProduction.create(device, resourceFs, library, width, height)
                    .map { AvatarRendererShaderHotSwap(library, it) }
        }
    }

    /**
     * The copy shares the same library object as the original, so both wrappers poll one watcher.
     */
    override fun clone(): AvatarRendererShaderHotSwap {
        // Clone with the current program library.
        return AvatarRendererShaderHotSwap(programLibrary, renderer.copyRenderer())
    }

    override fun draw(surface: PlatformRenderingSurface) {
        // When the ticker does not fire, the block is skipped and the frame draws with the
        // programs already in place.
        ticker.tick(Unit) {
            val programs = programLibrary.watch()
            // An empty result skips updatePrograms, so the renderer is only touched when the
            // library reports programs.
            if (programs.isNotEmpty()) renderer.updatePrograms(programs)
        }

        // Drawing comes after the swap, so newly loaded programs are used in this same frame.
        renderer.draw(surface)
    }

    override fun updateView(width: Int, height: Int) {
        renderer.updateView(width, height)
    }

    override fun setLiveBlendshapes(blendshapes: Map<String, Float>, smoothing: Float) {
        renderer.setLiveBlendshapes(blendshapes, smoothing)
    }

    override fun setAvatarPosition(
            position: Vec3, rotation: Quaternion, scale: Vec3, smoothing: Float) {
        renderer.setAvatarPosition(position, rotation, scale, smoothing)
    }

    override fun startAnimation(
        animationName: String,
        numberOfRuns: Int?,
        startDelay: Float,
        onStopListener: ((String) -> Unit)?
    ) {
        renderer.startAnimation(animationName, numberOfRuns, startDelay, onStopListener)
    }

    override fun stopAnimation(animationName: String) {
        renderer.stopAnimation(animationName)
    }

    override fun stopAllAnimations() {
        renderer.stopAllAnimations()
    }

    override fun setBackgroundColor(color: Col) {
        renderer.setBackgroundColor(color)
    }

    override fun setBackgroundImageStretch(image: Image) {
        renderer.setBackgroundImageStretch(image)
    }

    override fun setBackgroundImageZoom(image: Image) {
        renderer.setBackgroundImageZoom(image)
    }

    override fun setBackgroundImageShrink(image: Image, backgroundColor: Col) {
        renderer.setBackgroundImageShrink(image, backgroundColor)
    }

    override fun reloadAvatarMatrix(newMatrix: LoadedAvatarMatrix): Try<Unit> {
        return renderer.reloadAvatarMatrix(newMatrix)
    }
}
