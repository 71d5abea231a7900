/*
 * A React Native view manager that builds one OpenGL context, avatar renderer and GL renderer when
 * constructed. It hands these same objects to every view it creates, so all its views draw through
 * one renderer. The avatarMatrix, animation and isLive props are forwarded to the view. The
 * datachannelId prop registers a network tracker on a WebRTC data channel; that tracker's delegate
 * is the shared renderer.
 */
package com.velrezo.evrivik.view

import android.util.Log
import co.evrivik.async.DispatchQueue
import co.evrivik.avatar.AvatarRenderer
import co.evrivik.avatar.AvatarRendererConfig
import co.evrivik.avatar.createAvatarRenderer
import co.evrivik.renderer.OpenGLContext
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.oney.WebRTCModule.PeerConnectionObserver
import com.oney.WebRTCModule.WebRTCModule

class EvrivikExternalViewManager(private val reactContext: ReactApplicationContext) :
    SimpleViewManager<EvrivikExternalView>() {
    private val dispatchQueue = DispatchQueue("EvrivikExternalViewManager")
    private var evrivikNetworkTracker: EvrivikNetworkTracker
    private val openGLContext: OpenGLContext
    private val avatarRendererConfig: AvatarRendererConfig
    private val avatarRenderer: AvatarRenderer
    private val viewRenderer: EvrivikGLRenderer

    companion object {
        private val TAG = EvrivikExternalView::class.java.simpleName
        /**
         * getName returns this, and it is the name JavaScript uses for the native view.
         */
        private val REACT_CLASS = EvrivikExternalView::class.java.simpleName
    }

    init {
        evrivikNetworkTracker = EvrivikNetworkTracker()

        // Each getOrThrow makes construction fail if its step fails, and each step needs the
        // result of the one before.
        openGLContext = OpenGLContext.create().getOrThrow()
        avatarRendererConfig =
            AvatarRendererConfig.create(reactContext, 1, 1, openGLContext).getOrThrow()
        avatarRenderer = createAvatarRenderer(avatarRendererConfig).getOrThrow()
        viewRenderer =
            EvrivikGLRenderer(reactContext, avatarRenderer, avatarRendererConfig.device, dispatchQueue)
        evrivikNetworkTracker.delegate = viewRenderer
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun createViewInstance(reactContext: ThemedReactContext): EvrivikExternalView {
        return EvrivikExternalView(reactContext, openGLContext, viewRenderer)
    }

    @ReactMethod
    fun preloadOpponentAvatarMatrix() {
        Log.d(TAG, "EvrivikExternalViewManager - preload opponent avatar matrix")
    }

    @ReactMethod
    public fun stopShareRecording() {
        // Always throws, so a JavaScript call to it fails.
        throw UnsupportedOperationException()
    }

    @ReactProp(name="avatarMatrix")
    fun setAvatarMatrix(view: EvrivikExternalView, avatarMatrix: String?) {
        // A null prop, as when the prop is removed, is ignored, so the avatar already loaded
        // stays.
        if (avatarMatrix != null) {
            view.loadAvatar(avatarMatrix)
        }
    }

    @ReactProp(name="animation")
    fun setAnimation(view: EvrivikExternalView, animation: String?) {
        if (animation != null) {
            view.showAvatarAnimation(animation)
        }
    }

    @ReactProp(name="isLive")
    fun setIsLive(view: EvrivikExternalView, isLive: Boolean) {
        view.setLiveCamera(isLive)
    }

    @ReactProp(name = "datachannelId")
    fun setDataChannel(view: EvrivikExternalView, datachannelId: Int) {
        // Only the peer connection with id 0 is searched, so the channel must belong to it.
        val pco: PeerConnectionObserver? =
            reactContext.getNativeModule(WebRTCModule::class.java).getPeerConnectionObserver(0)

        if (pco == null) {
            Log.e(TAG, "Couldn't find peerConnectionObsserver for peerconnection with id 0")
            return
        }

        val dataChannel = pco.getDataChannelById(datachannelId)
        if (dataChannel == null) {
            Log.e(TAG, "Couldn't find DataChannel with id $datachannelId")
            return
        }
        dataChannel.registerObserver(evrivikNetworkTracker)
    }

}
