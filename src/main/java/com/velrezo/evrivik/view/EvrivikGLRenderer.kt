/*
 * Drives avatar drawing from RendererView callbacks. onSurfaceChanged builds the reprojector and
 * surface for the new size and retries any parked load. loadAvatar starts an asynchronous matrix
 * load whose result is stored in avatarMatrixToReload, and onDrawFrame swaps that matrix into
 * avatarRenderer before posing and drawing. Poses come from the latest tracker result pushed
 * through onNewFaceTrackerResult or, when not live, from frames of evrivikAnimationStore. Loads
 * run one at a time under isLoadingAvatarMatrix, with at most one further request kept in
 * avatarMatrixToLoadNext, and nothing is drawn until a first load succeeds.
 */
package com.velrezo.evrivik.view

import android.content.Context
import android.util.Log

import co.evrivik.async.DispatchQueue
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.avatar.AvatarLoader
import co.evrivik.avatar.AvatarRenderer
import co.evrivik.avatar.data_ext.LoadedAvatarAnimation
import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.io.ApplicationContext
import co.evrivik.math.Col
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.renderer.Device
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.RendererView
import co.evrivik.tracker.deserializeResult
import co.evrivik.tracker.FaceTrackerReprojector
import co.evrivik.tracker.FaceTrackerReprojectors
import co.evrivik.tracker.FaceTrackerResult

/**
 * Draws the avatar on the GL thread. Loads run through avatarLoader, and a finished matrix reaches
 * the draw loop through avatarMatrixToReload.
 */
class EvrivikGLRenderer(
        private val context: Context,
        private val avatarRenderer: AvatarRenderer,
        private val device: Device,
        private val dispatchQueue: DispatchQueue
) : RendererView.Renderer, FutureClient by FutureClientOnDispatchQueue(dispatchQueue), EvrivikTrackerDelegate {

    private val TAG: String = EvrivikGLRenderer::class.java.simpleName
    private var surface: PlatformRenderingSurface? = null

    /**
     * True while a loadAvatarMatrix call is outstanding; both the success and failure handlers
     * reset it so that a parked request can start.
     */
    private var isLoadingAvatarMatrix = false
    /**
     * Set only on a successful load and never reset; it gates both drawing and the storing of
     * tracker results.
     */
    private var isAvatarLoadedOnce = false
    private var faceTrackerResult: FaceTrackerResult? = null
    private var reprojector: FaceTrackerReprojector? = null

    private var playingAnimation = false
    private var width: Int = 720
    private var height: Int = 1280

    private var avatarMatrixBeingReloaded: LoadedAvatarMatrix? = null
    private var avatarMatrixToReload: LoadedAvatarMatrix? = null
    /**
     * Latest request that arrived while a load was running; a newer request overwrites an older
     * one, so only the last one is loaded.
     */
    private var avatarMatrixToLoadNext: String? = null

    private var evrivikAnimationStore: EvrivikAnimationStore = EvrivikAnimationStore(context)

    private lateinit var avatarLoader: AvatarLoader

    /**
     * Set by onDebug when the flag flips, so that the next loadAvatar builds a fresh loader with
     * the matching asset URL.
     */
    private var shouldInitNewAvatarLoader = false

    private var debug = false

    init {
        avatarLoader = AvatarLoader(device, EvrivikPackage.getAssetsServerUrl(debug), ApplicationContext(context))
        avatarRenderer.setBackgroundColor(Col(0, 0, 0, 0))
    }

    override fun onSurfaceCreated(rendererView: RendererView) {
        Log.d(TAG, "onSurfaceCreated")
        surface = PlatformRenderingSurface(width, height, rendererView)
    }

    /**
     * Applies a freshly loaded matrix once: it reloads the matrix, stops running animations and
     * starts the first animation the matrix declares, if it has any.
     */
    fun checkForPossibleAvatarMatrixToReload() {
        // Local copy, so the checks and calls below all see one value even if the field is
        // reassigned meanwhile.
        val avatarMatrixToReload = avatarMatrixToReload
        if (avatarMatrixToReload != null && avatarMatrixToReload !== avatarMatrixBeingReloaded) {
            avatarRenderer.reloadAvatarMatrix(avatarMatrixToReload)
            avatarRenderer.stopAllAnimations()
            if (avatarMatrixToReload.animations.isNotEmpty()) {
                val animation: LoadedAvatarAnimation = avatarMatrixToReload.animations.first()
                avatarRenderer.startAnimation(animation.name)
            }
            // Only clear if no newer matrix was queued while reloading
            if (this.avatarMatrixToReload === avatarMatrixToReload) {
                Log.d(TAG, "Clearing avatarMatrixToReload")
                this.avatarMatrixToReload = null
            } else {
                Log.d(TAG, "Not clearing avatarMatrixToReload")
            }
        }
    }

    fun onLiveChanged(live: Boolean) {
        // When not live, poses come from stored animation frames instead of tracker results.
        playingAnimation = !live
    }

    fun onDebug(debug: Boolean) {
        if (this.debug != debug) {
            this.debug = debug
            shouldInitNewAvatarLoader = true
        }
    }

    /**
     * Returns early until the first successful load. A pending matrix is swapped in before posing
     * and drawing, so a new matrix is used in the same frame.
     */
    override fun onDrawFrame(rendererView: RendererView) {
        if (!isAvatarLoadedOnce) {
            return
        }

        checkForPossibleAvatarMatrixToReload()

        if (playingAnimation) {
            val frame = evrivikAnimationStore.getFrame()
            if (frame != null) {
                // deserializeResult returns a pair, and only its first element, the tracker
                // result, is used.
                val result: FaceTrackerResult = deserializeResult(frame).first
                reproject(result)
            }
        } else {
            val faceTrackerResult = this.faceTrackerResult
            if (faceTrackerResult != null) {
                reproject(faceTrackerResult)
            }
        }

        // The surface is normally built in onSurfaceChanged. This fallback uses the last known
        // size, which is 720x1280 until the first size change.
        var surface = this.surface
        if (surface == null) {
            surface = PlatformRenderingSurface(width, height, rendererView)
            this.surface = surface
        }
        avatarRenderer.draw(surface)
    }

    /**
     * Does nothing until onSurfaceChanged has created the reprojector, or when reprojection yields
     * null. Otherwise it sets the position, the rotation from the result, one scale on all three
     * axes and the live blendshapes.
     */
    fun reproject(result: FaceTrackerResult) {
        val reprojection = reprojector?.reproject(result)
        if (reprojection != null) {
            avatarRenderer.setAvatarPosition(
                    reprojection.spatialPosition,
                    Quaternion(result.rotationQuaternion),
                    Vec3(reprojection.spatialScale, reprojection.spatialScale, reprojection.spatialScale),
                    0.5f
            )
            avatarRenderer.setLiveBlendshapes(result.blendshapes)
        }
    }

    override fun onSurfaceChanged(rendererView: RendererView, width: Int, height: Int) {
        Log.d(TAG, "onSurfaceChanged begin")
        // Rebuilt on every size change. The second argument is the aspect ratio width / height;
        // for example, 720x1280 gives 0.5625.
        reprojector = FaceTrackerReprojectors.fixedZReprojector(
                40.0f,
                width.toFloat() / height.toFloat(),
                0.2f,
                1.5f
        )
        this.width = width
        this.height = height
        // Retries a parked request; if a load is still running, loadAvatar simply parks it again.
        if (avatarMatrixToLoadNext != null) {
            loadAvatar(avatarMatrixToLoadNext!!)
        }
        surface = PlatformRenderingSurface(width, height, rendererView)
        avatarRenderer.updateView(width, height)

        Log.d(TAG, "onSurfaceChanged end")
    }

    /**
     * Starts a load unless one is running, in which case the name is parked and replaces any
     * earlier parked name. On success or failure the loading flag is cleared and any parked name
     * is loaded next, so requests chain one at a time.
     */
    fun loadAvatar(avatarMatrix: String) {
        if (isLoadingAvatarMatrix) {
            Log.d(TAG, "already  Loading avatar or avatarloader is not ready, returning!")
            avatarMatrixToLoadNext = avatarMatrix
            return
        } else {
            Log.d(TAG, "Loading avatar! ")
            isLoadingAvatarMatrix = true

            if (shouldInitNewAvatarLoader) {
                Log.d(TAG, "Should init new avatarloader with asset url: " + EvrivikPackage.getAssetsServerUrl(debug))
                shouldInitNewAvatarLoader = false
                avatarLoader = AvatarLoader(device, EvrivikPackage.getAssetsServerUrl(debug), ApplicationContext(context))
            }

            avatarLoader.loadAvatarMatrix(avatarMatrix).mapTry { loadedAvatarMatrix ->
                Log.d(TAG, "Finished!  avatar should be loaded")
                isLoadingAvatarMatrix = false
                isAvatarLoadedOnce = true
                // Picked up by the next onDrawFrame rather than applied here.
                this.avatarMatrixToReload = loadedAvatarMatrix
                avatarMatrixToLoadNext?.let {
                    avatarMatrixToLoadNext = null
                    loadAvatar(it)
                }
                Log.w(TAG, "loadAvatarMatrix for " + loadedAvatarMatrix.avatarModel.name + " finished")
            }.catch_ { e ->
                isLoadingAvatarMatrix = false
                Log.w(TAG, "Cannot loadAvatarMatrix: $e")
                avatarMatrixToLoadNext?.let {
                    avatarMatrixToLoadNext = null
                    loadAvatar(it)
                }
            }
        }
    }

    fun showAvatarAnimation(animation: String) {
        evrivikAnimationStore.setActiveAnimation(animation)
    }

    /**
     * Results are dropped until an avatar has loaded, so onDrawFrame only sees results received
     * after the first load.
     */
    override fun onNewFaceTrackerResult(faceTrackerResult: FaceTrackerResult) {
        if (isAvatarLoadedOnce) {
            this.faceTrackerResult = faceTrackerResult
        }
    }
}
