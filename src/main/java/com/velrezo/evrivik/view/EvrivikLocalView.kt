/*
 * Shows the avatar in a texture view whose GL renderer is an EvrivikGLRenderer, sharing the given
 * OpenGL context. Each camera frame advances the shared face track; the new result is serialized
 * to the broadcast delegate and handed to the renderer. The remaining methods forward settings to
 * the renderer or start and stop the camera.
 */
package com.velrezo.evrivik.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.core.content.ContextCompat

import co.evrivik.async.AtomicReference
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.RendererTextureView
import co.evrivik.tracker.CameraWrapper
import co.evrivik.tracker.FaceTrack
import co.evrivik.tracker.OpenGLTexture
import co.evrivik.tracker.serialize

class EvrivikLocalView(context: Context,
                        sharedOpenGLContext: OpenGLContext,
                        private val renderer: EvrivikGLRenderer,
                        private val cameraWrapper: CameraWrapper,
                        private val faceTrack: AtomicReference<FaceTrack?>,
                        private var broadcastDelegate: EvrivikDelegate) : RendererTextureView(context) {

    private val TAG: String = EvrivikLocalView::class.java.simpleName
    private var isLive = false

    /**
     * The EGL settings are applied before setRenderer is called, and the camera frame listener is
     * registered last, once the renderer is attached.
     */
    init {
        isOpaque = false
        setPreserveEGLContextOnPause(true)
        debugFlags = 3
        setEGLContextClientVersion(3)
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setSharedContext(sharedOpenGLContext)
        setRenderer(renderer)
        Log.d(TAG, "initialized isHardwareAccelerated=" + isHardwareAccelerated)
        cameraWrapper.addOnFrameListener(this::onCameraImage)
    }

    /**
     * If no track is held or newTrack returns null, the frame is dropped and nothing is sent.
     * Otherwise the updated track is stored back so the next frame continues from it.
     */
    fun onCameraImage(cameraTexture: OpenGLTexture) {
        val track = faceTrack.get()
        val updatedTrack = track?.newTrack(cameraTexture)
        if (updatedTrack != null) {
            faceTrack.set(updatedTrack)
            broadcastDelegate.sendEvrivikData(updatedTrack.serialize())
            renderer.onNewFaceTrackerResult(updatedTrack)
        }
    }

    fun loadAvatar(avatarMatrix: String) {
        renderer.loadAvatar(avatarMatrix)
    }

    /**
     * Live only when enabled is true and camera permission is granted. Without permission the
     * camera is stopped and the renderer switches to animation frames even if enabled is true.
     */
    fun setLiveCamera(enabled: Boolean) {
        isLive = (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && enabled
        renderer.onLiveChanged(isLive)
        if (isLive) {
            cameraWrapper.start()
        } else {
            cameraWrapper.stop()
        }
    }

    fun onDebug(debug: Boolean) {
        renderer.onDebug(debug)
    }

    fun showAvatarAnimation(animation: String) {
        renderer.showAvatarAnimation(animation)
    }

    fun showOverlay(overlayType: String) {

    }

    fun hideOverlay() {
    }

    // Backgrounds are not supported on this view and are ignored
    override fun setBackground(background: Drawable) {

    }
}
