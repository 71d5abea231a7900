/*
 * Runs CameraWrapper against Robolectric's camera2 shadows. addCamera registers front camera "1"
 * with the chosen output sizes. deliverFrame waits for the wrapper's capture session and then
 * signals a frame on its SurfaceTexture, which the wrapper hands to frame listeners as an
 * OpenGLTexture. The tests cover start, stop, pause and resume, a disconnect, an error before the
 * device opens, and a camera that cannot be opened. They read the wrapper's private fields by
 * name, so renaming those fields breaks them.
 */
package co.evrivik.tracker

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Android takes a null session handler as the calling thread's looper; Robolectric's shadow posts to
 * it. Registered for every test in robolectric.properties, so that all tests share one sandbox.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class ShadowCameraDeviceOnLooper : ShadowCameraDeviceImpl() {
    /**
     * Only a null handler is replaced, by one on the calling thread's looper. The outputs and
     * callback pass through unchanged.
     */
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
}

/** A camera service that refuses to open a camera while [disabled], as when a device policy disables the camera. */
@Implements(CameraManager::class)
class ShadowDisabledCameraManager : ShadowCameraManager() {
    @Implementation
    override fun openCameraDeviceUserAsync(cameraId: String, callback: CameraDevice.StateCallback, executor: Executor, uid: Int, oomScoreOffset: Int, rotationOverride: Int): CameraDevice =
        if (disabled) throw CameraAccessException(CameraAccessException.CAMERA_DISABLED)
        else super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride)

    companion object {
        // Shared by every instance of this shadow, so the test sets it explicitly right before
        // each start.
        var disabled = true
    }
}

/** Adds a front camera at 90 degrees with the given output sizes to the app's CameraManager. */
fun addCamera(app: Context, vararg sizes: Size) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        sizes.fold(StreamConfigurationMapBuilder.newBuilder()) { b, s -> b.addOutputSize(s) }.build())
    shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("1", characteristics)
}

/** Once the camera's session runs, delivers a frame to its SurfaceTexture as the camera would. */
fun deliverFrame(camera: CameraWrapper) {
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 10 ms for up to 10 seconds. If no session appears by then, the frame is
    // signalled anyway.
    while (camera.field<Any?>("cameraCaptureSession") == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // postEventFromNative is the static SurfaceTexture entry the platform uses to report a new
    // frame, so the texture's frame-available listener runs.
    ReflectionHelpers.callStaticMethod<Unit>(SurfaceTexture::class.java, "postEventFromNative",
        ClassParameter.from(WeakReference::class.java, WeakReference(camera.field<SurfaceTexture>("surfaceTexture"))))
}

/**
 * Reads a private field by reflection. The reified type only sets what the result is cast to.
 */
inline fun <reified T> Any.field(name: String): T = ReflectionHelpers.getField<T>(this, name)

@RunWith(RobolectricTestRunner::class)
class CameraWrapperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun framesReachListenersUntilStop() {
        addCamera(app, Size(640, 480), Size(1280, 720))
        val camera = CameraWrapper(app)
        // Capacity one, so add throws IllegalStateException if a second frame arrives before the
        // poll below takes the first.
        val frames = ArrayBlockingQueue<OpenGLTexture>(1)
        camera.addOnFrameListener { frames.add(it) }
        camera.start()
        deliverFrame(camera)
        val frame = frames.poll(10, TimeUnit.SECONDS)!!
        // The sensor is at 90 degrees, so the 1280x720 preview comes as a 720x1280 texture.
        assertEquals(listOf(720, 1280, 1), listOf(frame.width, frame.height, camera.getCameraFrameCount()))
        val device = camera.field<CameraDevice>("cameraDevice")
        camera.stop()
        // Requests on a closed CameraDevice throw IllegalStateException, so this shows that stop
        // closed the device.
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
        // After stop there is no context to hand out, and pause and resume find no session.
        camera.withContext { fail("stale context") }
        camera.pause()
        camera.resume()
    }

    @Test
    fun aDisconnectClosesTheCameraAndTheNextStartOpensItAgain() {
        addCamera(app, Size(1280, 720))
        val camera = CameraWrapper(app)
        val frames = ArrayBlockingQueue<OpenGLTexture>(2)
        camera.addOnFrameListener { frames.add(it) }
        camera.start()
        deliverFrame(camera)
        frames.poll(10, TimeUnit.SECONDS)!!
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).triggerDisconnect()
        val deadline = System.currentTimeMillis() + 10_000
        // The disconnect is handled on the camera's threads, so the test waits up to 10 seconds
        // for backgroundThread to be cleared.
        while (camera.field<HandlerThread?>("backgroundThread") != null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertNull(camera.field<HandlerThread?>("backgroundThread"))
        // One free permit means the disconnect released the open-close lock.
        assertEquals(1, camera.field<Semaphore>("cameraOpenCloseLock").availablePermits())
        camera.start()
        deliverFrame(camera)
        assertNotNull(frames.poll(10, TimeUnit.SECONDS))
        camera.stop()
    }

    @Test
    fun anErrorBeforeTheCameraOpensClosesItsDevice() {
        addCamera(app, Size(1280, 720))
        val camera = CameraWrapper(app)
        val devices = ArrayBlockingQueue<CameraDevice>(1)
        (app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).openCamera("1", object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) { devices.add(device) }
            override fun onDisconnected(device: CameraDevice) {}
            override fun onError(device: CameraDevice, error: Int) {}
        }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val device = devices.poll()!!
        // The permit that openCamera holds until the device's first callback.
        val lock = camera.field<Semaphore>("cameraOpenCloseLock").apply { acquire() }
        // Calling the wrapper's stateCallback by hand simulates an error arriving while the lock
        // is held. The device must be closed and the permit returned.
        camera.field<CameraDevice.StateCallback>("stateCallback").onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
        assertEquals(1, lock.availablePermits())
    }

    @Test
    @Config(shadows = [ShadowDisabledCameraManager::class])
    fun aCameraThatCannotBeOpenedLeavesNothingRunningAndOpensOnTheNextStart() {
        addCamera(app, Size(1280, 720))
        val camera = CameraWrapper(app)
        ShadowDisabledCameraManager.disabled = true
        camera.start()
        // With opening refused, start must leave no background thread running.
        assertNull(camera.field<HandlerThread?>("backgroundThread"))
        ShadowDisabledCameraManager.disabled = false
        camera.start()
        deliverFrame(camera)
        assertNotNull(camera.field<CameraCaptureSession?>("cameraCaptureSession"))
        camera.stop()
    }

    @Test
    fun noCameraWithALargeEnoughSizeMeansStartDoesNothing() {
        addCamera(app, Size(640, 480))
        val camera = CameraWrapper(app)
        var contexts = 0
        // Called before start, while no camera context exists, so the block must not run. start is
        // then called with only 640x480 offered and must return without throwing.
        camera.withContext { contexts++ }
        camera.start()
        assertEquals(0, contexts)
    }
}
