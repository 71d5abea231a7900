/*
 * Starts the app as its launcher does, then drives the local and external avatar view managers
 * against two loopback assets servers that serve the test avatar. Reflective field reads reach
 * each manager's renderer, camera and OpenGL context, and the renderer state that the last frame
 * left. Views get a surface and an avatar matrix and are then polled with waitFor until a frame or
 * message shows the expected effect. Peer connection 0 supplies the data channels that carry
 * serialized tracks between a view and the test.
 */
package com.velrezo.evrivik.view

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.util.Size
import co.evrivik.async.AtomicReference
import co.evrivik.async.DispatchQueue
import co.evrivik.async.QueueMethodRef
import co.evrivik.avatar.AvatarRendererConfig
import co.evrivik.avatar.AvatarRendererProduction
import co.evrivik.avatar.TEST_AVATAR_MATRIX
import co.evrivik.avatar.serveTestAvatar
import co.evrivik.io.LocalServer
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.math.Vec4
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.RendererTextureView
import co.evrivik.tracker.CameraWrapper
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.addCamera
import co.evrivik.tracker.deliverFrame
import co.evrivik.tracker.deserializeResult
import co.evrivik.tracker.field
import co.evrivik.tracker.serialize
import com.facebook.react.uimanager.ThemedReactContext
import com.oney.WebRTCModule.WebRTCModule
import games.teatime.core.AppStart
import nz.co.electricbolt.propertylistserialization.PropertyListSerialization
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLContext

/** The avatar views as the app's packages create them, over loopback assets servers. */
@RunWith(RobolectricTestRunner::class)
class EvrivikViewsTest {
    private val server = LocalServer().apply { serveTestAvatar() }
    private val debugServer = LocalServer().apply { serveTestAvatar() }
    private val app = RuntimeEnvironment.getApplication()

    init {
        // These are set before the context initializer below starts the app, because Kotlin runs
        // property initializers and init blocks in declaration order.
        System.setProperty("evrivik.assetsServerUrl", server.url)
        System.setProperty("evrivik.assetsServerUrlDebug", debugServer.url)
        // A 1280 × 720 camera is registered so that the local view has a device to open once it is
        // live.
        addCamera(app, Size(1280, 720))
    }

    private val context = AppStart.start(null)
    private val themed = ThemedReactContext(context, context.currentActivity)
    private val dataChannels = context.getNativeModule(WebRTCModule::class.java)!!.run {
        // The test uses the observer of peer connection 0 to create data channels by id.
        peerConnectionInit(0)
        getPeerConnectionObserver(0)
    }

    @After
    fun stop() {
        server.stop()
        debugServer.stop()
    }

    /**
     * single() fails the test unless exactly one registered view manager has type T.
     */
    private inline fun <reified T> manager(): T = AppStart.instanceManager().viewManagers.filterIsInstance<T>().single()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 20 ms for up to 20 s. The final assert evaluates the condition once more, so
        // a condition with side effects, such as delivering a frame, runs one extra time.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(condition())
    }

    /** The avatar renderer's state, as the last frame left it. */
    private fun EvrivikGLRenderer.state(): Any =
        field<AvatarRendererProduction>("avatarRenderer").field<AtomicReference<*>>("renderer").get()!!

    /** Gives the view a surface and the test avatar, and waits until a frame has drawn it. */
    private fun <V : RendererTextureView> V.showTestAvatar(renderer: EvrivikGLRenderer, setAvatarMatrix: (V, String) -> Unit) {
        onSurfaceTextureAvailable(SurfaceTexture(0), 64, 48)
        setAvatarMatrix(this, TEST_AVATAR_MATRIX)
        waitFor { renderer.state().field<Any?>("headRenderer") != null }
    }

    private fun plist(result: FaceTrackerResult) = ByteBuffer.wrap(PropertyListSerialization.dataWithPropertyList(
        result.serialize().toUByteArray().map { it.toLong() }, PropertyListSerialization.Format.Binary))

    @Test
    fun localViewLoadsTracksAndSendsItsTrackOverTheDataChannel() {
        val manager = manager<EvrivikLocalViewManager>()
        val renderer = manager.field<EvrivikGLRenderer>("viewRenderer")
        val view = manager.createView(themed).apply { showTestAvatar(renderer, manager::setAvatarMatrix) }

        // Without the camera permission the view plays the stored animation.
        manager.setIsLive(view, true)
        manager.setAnimation(view, "idle")
        val still = renderer.state().field<Vec3>("currentPosition")
        // The comparison is by identity, so any frame that stores a new Vec3 passes, even one with
        // equal coordinates.
        waitFor { renderer.state().field<Vec3>("currentPosition") !== still }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sent = ArrayBlockingQueue<DataChannel.Buffer>(100)
        // Channel 3 is created on the test's side, and its observer queues every message the view
        // sends.
        dataChannels.createDataChannel(3).registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {}
            override fun onMessage(buffer: DataChannel.Buffer) { sent.add(buffer) }
        })
        manager.setDataChannel(view, 3)
        // Going live again after the grant is what lets the view open the registered camera.
        manager.setIsLive(view, true)
        val camera = manager.field<CameraWrapper>("cameraWrapper")
        // Frames are pushed until one has been tracked and sent; the 100 ms pause gives each frame
        // time to get through.
        waitFor { deliverFrame(camera); Thread.sleep(100); sent.isNotEmpty() }
        val unsignedBytes = PropertyListSerialization.propertyListWithData(sent.poll(10, TimeUnit.SECONDS)!!.data.array(),
            PropertyListSerialization.Format.Binary) as List<*>
        // The Longs are narrowed back to signed bytes before the tracker's own deserializer reads
        // them.
        val sentResult = deserializeResult(unsignedBytes.map { (it as Long).toByte() }.toByteArray()).first
        assertEquals(42, sentResult.blendshapes.size)
        // The local track also reaches the view's renderer, not only the data channel.
        waitFor { renderer.field<FaceTrackerResult?>("faceTrackerResult") != null }

        // The debug prop switches the assets server at the next load.
        manager.setDebug(view, true)
        // The debug server receives nothing until a load runs after the prop changes.
        assertEquals(0, debugServer.requests.get())
        manager.setAvatarMatrix(view, TEST_AVATAR_MATRIX)
        waitFor { debugServer.requests.get() > 0 }

        val device = camera.field<CameraDevice>("cameraDevice")
        manager.onDropViewInstance(view)
        // Dropping the view closes the camera device, so building a request on it throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }

    @Test
    fun externalViewPosesTheAvatarFromTracksReceivedOnItsDataChannel() {
        val manager = manager<EvrivikExternalViewManager>()
        val renderer = manager.field<EvrivikGLRenderer>("viewRenderer")
        val view = manager.createView(themed).apply { showTestAvatar(renderer, manager::setAvatarMatrix) }

        val channel = dataChannels.createDataChannel(5)
        manager.setDataChannel(view, 5)
        val track = object : FaceTrackerResult {
            override val blendshapes = mapOf("jawOpen" to 1f)
            override val normalizedImagePosition = Vec2(0.25f, 0.5f)
            override val normalizedImageScale = 0.5f
            override val rotationQuaternion = Vec4(0f, 0f, 0f, 1f)
            override val croppedImage: java.nio.Buffer? = null
        }
        // The track is wrapped in the same binary plist form that the local view sends.
        channel.send(DataChannel.Buffer(plist(track), true))
        waitFor { renderer.state().field<Map<String, Float>>("currentBlendshapes")["jawOpen"] == 1f }
        // Image x 0.25 lies left of centre, so the avatar's x is negative.
        assertTrue(renderer.state().field<Vec3>("currentPosition").x < 0f)
    }

    @Test
    fun viewsShareTheirManagersContextAndRenderer() {
        val manager = manager<EvrivikLocalViewManager>()
        val (first, second) = List(2) { manager.createView(themed) }
        val context = manager.field<OpenGLContext>("openGLContext").context
        for (view in listOf(first, second)) {
            // Every view gets the manager's single renderer and a context factory that shares the
            // manager's EGL context, so GL objects are shared across views.
            assertSame(manager.field<EvrivikGLRenderer>("viewRenderer"), view.field<Any>("renderer"))
            assertSame(context, view.field<Any>("contextFactory").field<EGLContext>("sharedContext"))
        }
    }

    @Test
    fun aFailedLoadStartsTheAvatarQueuedBehindIt() {
        val manager = manager<EvrivikLocalViewManager>()
        val callbacks = LinkedBlockingQueue<() -> Unit>()
        // Callbacks posted to this queue wait in callbacks until the test runs them one at a time,
        // so the failed load and the one queued behind it can be stepped through.
        val renderer = EvrivikGLRenderer(app, manager.field("avatarRenderer"),
            manager.field<AvatarRendererConfig>("avatarRendererConfig").device, DispatchQueue(QueueMethodRef { callbacks.add(it) }, "held"))
        renderer.loadAvatar("not an avatar matrix")
        renderer.loadAvatar(TEST_AVATAR_MATRIX)
        // avatarMatrixToReload is set only once the second matrix has been taken up after the
        // first one failed.
        waitFor { callbacks.poll(100, TimeUnit.MILLISECONDS)?.invoke(); renderer.field<Any?>("avatarMatrixToReload") != null }
    }

    @Test
    fun propsThatJavaScriptUnsetsLeaveTheViewRunning() {
        val manager = manager<EvrivikLocalViewManager>()
        val view = manager.createView(themed)
        // JavaScript sends null when it unsets a prop; the test passes as long as none of these
        // calls throws.
        manager.setAnimation(view, null)
        manager.setOverlay(view, null)
        val external = manager<EvrivikExternalViewManager>()
        external.createView(themed).let { external.setAvatarMatrix(it, null); external.setAnimation(it, null) }
    }
}
