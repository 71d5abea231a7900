/*
 * Wraps a PersistentAvatarRenderer state in an AtomicReference and exposes it as a mutable
 * AvatarRenderer. Each setter passes the current state to the matching method and stores the
 * returned state in its place. Drawing stores its result the same way, then reads which model
 * animations finished and fires the stop listeners that startAnimation registered for them. Those
 * listeners live in a map guarded by a lock separate from the state reference, so the state update
 * and the listener bookkeeping are two distinct steps. Instances come only from the companion's
 * create functions or from copying an existing one.
 */
package co.evrivik.avatar

import co.evrivik.async.AtomicReference
import co.evrivik.async.ReentrantLock
import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.io.FileSystem
import co.evrivik.math.Col
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.renderer.Device
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.Program
import co.evrivik.renderer.utils.FillFactory
import co.evrivik.renderer.utils.ProgramLibrary
import co.evrivik.renderer.utils.ProgramLibraryCached
import co.evrivik.renderer.utils.SHADER_LIB_PATH

class AvatarRendererProduction private constructor(
    private val renderer: AtomicReference<PersistentAvatarRenderer>
) : AvatarRenderer {
    override fun clone(): AvatarRenderer = copyRenderer()

    override fun draw(surface: PlatformRenderingSurface) {
        // Starts empty, so if the update lambda does not run, no listeners fire.
        var finishedAnims: Collection<String> = listOf()
        renderer.tryGetAndUpdate { r: PersistentAvatarRenderer ->
            val updated: PersistentAvatarRenderer = r.draw(surface)
            finishedAnims = updated.finishedModelAnimations
            updated
        }

        listenerLock.lock()

        // Looking up and removing under one lock hold makes each registered listener fire at most
        // once, even if two draws report the same finished animation.
        val callableListeners: List<() -> Unit> =
            finishedAnims.mapNotNull { animationFinishedListeners[it] }

        finishedAnims.forEach { animationFinishedListeners.remove(it) }

        // The lock is released before the listeners run, so user code never executes while holding
        // it and cannot block other threads registering listeners.
        listenerLock.unlock()

        // Call in sequence:

        callableListeners.forEach { it() }
    }

    override fun updateView(width: Int, height: Int) {
        renderer.getAndUpdate { old: PersistentAvatarRenderer -> old.updateView(width, height) }
    }

    override fun setLiveBlendshapes(blendshapes: Map<String, Float>, smoothing: Float) {
        renderer.getAndUpdate { old: PersistentAvatarRenderer ->
            old.setLiveBlendshapes(
                blendshapes,
                smoothing
            )
        }
    }

    override fun setAvatarPosition(
        position: Vec3,
        rotation: Quaternion,
        scale: Vec3,
        smoothing: Float
    ) {
        renderer.getAndUpdate { old: PersistentAvatarRenderer ->
            old.setAvatarPosition(
                position,
                rotation,
                scale,
                smoothing
            )
        }
    }

    // Animation

    // The reload runs as one update, so a setter called meanwhile waits for it instead of being
    // overwritten by its result. A failed reload keeps the old state.
    override fun reloadAvatarMatrix(newMatrix: LoadedAvatarMatrix): Try<Unit> {
        // Overwritten inside the update with the reload outcome; `it.map { }` drops the new state
        // and keeps only success or the failure.
        var reloaded: Try<Unit> = Try.success(Unit)
        renderer.getAndUpdate { old: PersistentAvatarRenderer ->
            old.reloadAvatarMatrix(newMatrix)
                .also { reloaded = it.map { } }
                .let { (it as? Try.Value)?.value ?: old }
        }
        return reloaded
    }

    private val listenerLock = ReentrantLock()
    /**
     * Holds one pending stop callback per animation name, always accessed under listenerLock; a
     * second startAnimation with a listener for the same name replaces the first.
     */
    private val animationFinishedListeners = HashMap<String, () -> Unit>()

    override fun startAnimation(
        animationName: String,
        numberOfRuns: Int?,
        startDelay: Float,
        onStopListener: ((String) -> Unit)?
    ) {
        if (onStopListener != null) {
            listenerLock.lock()
            // The wrapper captures animationName, so draw can call it with no arguments.
            animationFinishedListeners[animationName] = {
                onStopListener(animationName)
            }
            listenerLock.unlock()
        }

        // The listener is stored before the animation starts, so a finish reported by a following
        // draw finds it.
        renderer.getAndUpdate { old: PersistentAvatarRenderer ->
            old.startAnimation(
                animationName,
                numberOfRuns,
                startDelay
            )
        }
    }

    override fun stopAnimation(animationName: String) {
        renderer.getAndUpdate { old: PersistentAvatarRenderer -> old.stopAnimation(animationName) }
    }

    override fun stopAllAnimations() {
        renderer.getAndUpdate { old: PersistentAvatarRenderer -> old.stopAllAnimations() }
    }

    override fun setBackgroundColor(color: Col) { renderer.getAndUpdate { old ->
        old.setBackground(FillFactory.Fill.ByValue(color))
    } }

    override fun setBackgroundImageStretch(image: Image) { renderer.getAndUpdate { old ->
        old.setBackground(FillFactory.Fill.ByImage(image))
    } }

    // Zoom image
    override fun setBackgroundImageZoom(image: Image) { renderer.getAndUpdate { old ->
        old.setBackground(FillFactory.Fill.ByImage(image, FillFactory.FillMode.Zoom))
    } }

    // Shrink image
    override fun setBackgroundImageShrink(image: Image, backgroundColor: Col) { renderer.getAndUpdate { old ->
        old.setBackground(FillFactory.Fill.ByImage(image, FillFactory.FillMode.Shrink, backgroundColor))
    } }

    // Internal:

    /** For internal usage. */
    fun updatePrograms(changedPrograms: Map<Program, Program>) {
        renderer.getAndUpdate { old: PersistentAvatarRenderer ->
            old.updatePrograms(changedPrograms)
        }
    }

    /**
     * The copy holds the same current state but gets its own listener map and lock. Listeners
     * registered here never fire for the copy, and later updates to either instance do not reach
     * the other.
     */
    fun copyRenderer(): AvatarRendererProduction = AvatarRendererProduction(
        AtomicReference(renderer.get())
    )

    companion object {
        fun create(
            resourceFs: FileSystem,
            device: Device,
            width: Int,
            height: Int
        ): Try<AvatarRendererProduction> {
            // Puts a cache over program loading from the avatar and shared shader paths, then
            // delegates to the general factory.
            val library = ProgramLibraryCached(
                device,
                resourceFs,
                AVATAR_SHADER_PATH,
                SHADER_LIB_PATH,
                16
            )

            // This overload takes resourceFs before device, while the one it calls takes device
            // first.
            return create(
                device,
                resourceFs,
                library,
                width,
                height
            )
        }

        // A failure from PersistentAvatarRenderer.create is passed through unchanged; only a
        // success is wrapped in a new instance.
        fun create(
            device: Device,
            resourceFs: FileSystem,
            programLibrary: ProgramLibrary,
            width: Int,
            height: Int
        ): Try<AvatarRendererProduction> =
            PersistentAvatarRenderer.create(device, resourceFs, programLibrary, width, height)
                .map { renderManager: PersistentAvatarRenderer ->
                    AvatarRendererProduction(AtomicReference(renderManager))
                }
    }
}
