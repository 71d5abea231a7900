/*
 * React Native view manager that builds one OpenGL context, avatar renderer, GL view renderer and
 * camera wrapper, and hands them to every EvrivikLocalView it creates. The face tracker loads
 * asynchronously in the camera's OpenGL context and is published through an atomic reference that
 * views read. The camera starts at construction when CAMERA permission is already granted,
 * otherwise when isLive first becomes true; dropping a view stops it and clears the flag so isLive
 * can start it again. Outgoing byte payloads are sent only after datachannelId has resolved a
 * WebRTC data channel.
 */
package com.velrezo.evrivik.view

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import co.evrivik.async.AtomicReference
import co.evrivik.async.DispatchQueue
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.avatar.AvatarRendererConfig
import co.evrivik.avatar.createAvatarRenderer
import co.evrivik.io.ApplicationContext
import co.evrivik.io.ResourceFileSystem
import co.evrivik.renderer.OpenGLContext
import co.evrivik.tracker.CameraWrapper
import co.evrivik.tracker.FaceTrack
import co.evrivik.tracker.FaceTrackFactories
import co.evrivik.tracker.Precision
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.oney.WebRTCModule.WebRTCModule
import java.nio.ByteBuffer
import nz.co.electricbolt.propertylistserialization.PropertyListSerialization
import nz.co.electricbolt.propertylistserialization.PropertyListWriteStreamException
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel as WebRtcDataChannel

class EvrivikLocalViewManager(private val reactContext: ReactApplicationContext, dispatchQueue: DispatchQueue) :
  SimpleViewManager<EvrivikLocalView>(),
  EvrivikDelegate,
  FutureClient by FutureClientOnDispatchQueue(dispatchQueue)
{
  private val cameraWrapper = CameraWrapper(reactContext)
  private val resourceFileSystem = ResourceFileSystem(ApplicationContext(reactContext))
  /**
   * Stays null until the TFLite tracker finishes loading; views receive the reference itself, so
   * they see the tracker once it is set.
   */
  private val faceTrack = AtomicReference<FaceTrack?>(null)
  /**
   * Each getOrThrow makes construction of the manager throw if that resource cannot be created.
   */
  private val openGLContext = OpenGLContext.create().getOrThrow()
  private var avatarRendererConfig = AvatarRendererConfig.create(reactContext, 1, 1, openGLContext).getOrThrow()
  private val avatarRenderer = createAvatarRenderer(avatarRendererConfig).getOrThrow()
  private val viewRenderer = EvrivikGLRenderer(reactContext, avatarRenderer, avatarRendererConfig.device, dispatchQueue)
  /**
   * Set only by setDataChannel after both lookups succeed; while null, sendEvrivikData drops its
   * payload.
   */
  private var dataChannel: WebRtcDataChannel? = null
  private var datachannelId: Int = 0
  /**
   * Prevents a second start of the shared camera; onDropViewInstance resets it.
   */
  private var hasCameraStarted = false

  companion object {
    internal val TAG = EvrivikLocalViewManager::class.java.simpleName
    private val REACT_CLASS = EvrivikLocalView::class.java.simpleName
  }

  init {
    // If tracker creation fails, the error is logged and faceTrack stays null.
    cameraWrapper.withContext { openGLContext ->
      FaceTrackFactories.faceTrackFactoryTFLite(Precision.High, true)
        .create(resourceFileSystem, openGLContext)
        .mapTry { faceTrackResult -> faceTrack.set(faceTrackResult) }
        .catch { error -> Log.e(TAG, "Cannot load faceTrackFactoryTFLite: $error") }
    }
    // Without permission here, the camera waits for the first isLive true.
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED) {
      cameraWrapper.start()
      hasCameraStarted = true
    }
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  override fun createViewInstance(reactContext: ThemedReactContext): EvrivikLocalView {
    // All views share the same context, renderer, camera and tracker reference, and use this
    // manager as their delegate.
    return EvrivikLocalView(reactContext, openGLContext, viewRenderer, cameraWrapper, faceTrack, this)
  }

  @ReactMethod
  fun startShareRecording() {
    throw UnsupportedOperationException()
  }

  @ReactMethod
  fun stopShareRecording() {
    throw UnsupportedOperationException()
  }

  @ReactProp(name = "avatarMatrix")
  fun setAvatarMatrix(view: EvrivikLocalView, avatarMatrix: String?) {
    if (avatarMatrix != null) {
      view.loadAvatar(avatarMatrix)
    }
  }

  @ReactProp(name = "animation")
  fun setAnimation(view: EvrivikLocalView, animation: String?) {
    if (animation != null) {
      view.showAvatarAnimation(animation)
    }
  }

  @ReactProp(name = "isLive")
  fun setIsLive(view: EvrivikLocalView, isLive: Boolean) {
    // Setting isLive to false does not stop the camera; it only changes the view's live flag.
    if (!hasCameraStarted && isLive)  {
      cameraWrapper.start()
      hasCameraStarted = true
    }
    view.setLiveCamera(isLive)
  }

  @ReactProp(name = "debug")
  fun setDebug(view: EvrivikLocalView, debug: Boolean) {
    view.onDebug(debug)
  }

  @ReactProp(name = "overlay")
  fun setOverlay(view: EvrivikLocalView, overlayJSON: String?) {
    try {
      // An unset overlay or a missing "type" key defaults to "None", which hides the overlay.
      val json = JSONObject(overlayJSON ?: "{}")
      val type = json.optString("type", "None")

      if (type == "None") {
        view.hideOverlay()
      }
      else {
        view.showOverlay(type)
      }

    }
    catch (exception: JSONException) {
      Log.e(TAG, "Invalid overlay json");
      view.hideOverlay();
    }
  }

  @ReactProp(name = "datachannelId")
  fun setDataChannel(view: EvrivikLocalView?, id: Int) {
    Log.d(REACT_CLASS, " Received data channel id: $id");
    val webrtcModule = reactContext.getNativeModule(WebRTCModule::class.java)
    // The id is stored even when a lookup below fails, and any previously resolved channel is
    // kept.
    this.datachannelId = id
    // Only the peer connection with id 0 is searched.
    val peerConnectionObserver = webrtcModule.getPeerConnectionObserver(0)
    if (peerConnectionObserver == null) {
      Log.e(REACT_CLASS, " could not find peerConnectionObserver for peerconnection with id 0");
      return
    }

    val channel = peerConnectionObserver.getDataChannelById(id)
    if (channel == null) {
      Log.e(REACT_CLASS, " could not find DataChannel with id $id");
      return
    }
    this.dataChannel = channel
  }

  @ReactMethod
  fun recordAnimation(animationFrameLength: Int) {
  }

  override fun onDropViewInstance(view: EvrivikLocalView) {
    Log.d(TAG, "onDropViewInstance")
    // Stops the camera shared by all views and clears the flag, so only a later isLive true
    // restarts it.
    this.cameraWrapper.stop()
    hasCameraStarted = false
    super.onDropViewInstance(view)
  }

  override fun sendEvrivikData(data: ByteArray) {
    val channel = dataChannel
    if (channel != null) {
      // Bytes are sent as unsigned values in a binary property list
      val dataArray = data.toUByteArray().map { it.toLong() }
      try {
        // Example: bytes 0x01 and 0xFF become the longs 1 and 255 before serialization; a
        // serialization failure is logged and that payload is dropped.
        val serializedData = PropertyListSerialization.dataWithPropertyList(
          dataArray,
          PropertyListSerialization.Format.Binary
        )
        val byteBuffer = ByteBuffer.wrap(serializedData)
        // The true flag marks the message as binary rather than text.
        channel.send(WebRtcDataChannel.Buffer(byteBuffer, true))
      } catch (e: PropertyListWriteStreamException) {
        Log.e(REACT_CLASS, "Failed to send data with error: $e")
      }
    }
  }
}
