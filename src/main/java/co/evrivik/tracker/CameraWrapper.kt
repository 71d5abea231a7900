/*
 * Finds one camera facing the requested way when constructed, and on start opens it and streams
 * its preview into a SurfaceTexture backed by an OpenGL texture, then hands each new frame to
 * registered listeners. setUpCameraOutputs picks the camera id and preview size first. openCamera
 * then starts a handler thread with its dispatch queue and OpenGL context, and opens the device
 * with stateCallback. Its onOpened builds the surface and capture session, and onConfigured starts
 * the repeating preview request. The one-permit cameraOpenCloseLock and the cameraOpened flag tie
 * openCamera, the device callbacks and closeCamera together, so a close waits for an open that is
 * still in progress.
 */
package co.evrivik.tracker

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import co.evrivik.async.DispatchQueue
import co.evrivik.async.HandlerRef
import co.evrivik.async.NamedHandler
import co.evrivik.async.ReentrantLock
import co.evrivik.async.queueAndWait
import co.evrivik.async.threadId
import co.evrivik.logging.logError
import co.evrivik.math.Mat4
import co.evrivik.math.scale
import co.evrivik.math.translate
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.isEmulator
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Wraps the OS camera to return single frames as opengl textures. Wraps support for new camera2 API */
class CameraWrapper(applicationContext: Context, frontFacing: Boolean = true) {
    internal companion object {
        private const val TAG = "CameraWrapper"

        private val ORIENTATIONS = SparseIntArray()
        private const val PREVIEW_WIDTH = 1280
        private const val PREVIEW_HEIGHT = 720

        init {
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }
    }

    // == Camera Members == //
    // Camera 2 api member variables
    private val manager = applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraDevice: CameraDevice? = null
    private var cameraId: String? = null
    private var cameraCaptureSession: CameraCaptureSession? = null
    private var previewRequest: CaptureRequest? = null
    private var flashSupported = false
    private var cameraPaused = false
    private var sensorOrientation: Int? = null
    /**
     * Single permit taken in openCamera and held until the device callback (onOpened or
     * onDisconnected) gives it back, so closeCamera blocks while an open is still pending.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    private var previewSize: Size? = null
    /**
     * Incremented for every frame the SurfaceTexture reports, including frames that arrive while
     * the queue is shutting down and are never delivered to listeners.
     */
    private val cameraFrameCount = AtomicInteger(0)
    private val onFramListenersLock = ReentrantLock()
    /**
     * A set, so adding the same lambda instance twice still calls it only once per frame.
     */
    private val onFrameListeners = HashSet<(OpenGLTexture) -> Unit>()

    // == Render Members == //
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var backgroundQueue: DispatchQueue? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var outputTexture: OpenGLTexture? = null
    /**
     * Callbacks are kept after they run, so each later start, which creates a new context, calls
     * them again with that context.
     */
    private val onGlReadyListeners: MutableList<(OpenGLContext) -> Unit> = ArrayList()
    private var openglContext: OpenGLContext? = null

    init {
        this.setUpCameraOutputs(manager, frontFacing)
    }

    fun start() {
        // cameraId stays null when no camera matched in setUpCameraOutputs, in which case start
        // does nothing.
        if (cameraId != null) {
            openCamera(cameraId!!)
        }
    }

    fun stop() {
        closeCamera()
    }

    fun pause() {
        try {
            // Only the repeating request is stopped; the session stays configured, so resume can
            // send the stored previewRequest again.
            cameraCaptureSession?.stopRepeating()
            cameraPaused = true
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }
    }

    fun resume() {
        // cameraPaused is true only after pause or onConfigured, so a plain call on a running
        // camera is a no-op.
        if (!cameraPaused) {
            return
        }
        if (previewRequest != null) {
            try {
                // No capture callback is passed; only the session's request runs, on the camera
                // handler thread.
                cameraCaptureSession?.setRepeatingRequest(previewRequest!!, null, backgroundHandler)
                cameraPaused = false
            } catch (e: CameraAccessException) {
                Log.e(TAG, e.toString())
            }
        }
    }

    fun destroy() {
        this.stop()
    }

    /** Returns the number of frames that have appeared as textures by the camera **/
    fun getCameraFrameCount(): Int {
        return cameraFrameCount.get()
    }

    fun addOnFrameListener(listener: (OpenGLTexture) -> Unit) {
        onFramListenersLock.lock()
        onFrameListeners.add(listener)
        onFramListenersLock.unlock()
    }

    /**
     * Runs fn with the OpenGL context, or keeps it until the OpenGL context has been created.
     */
    fun withContext(fn: (OpenGLContext) -> Unit) {
        // The field is read once, so a concurrent stop that clears openglContext cannot switch the
        // context in the middle of this call.
        val gl = openglContext
        if (gl != null) {
            fn(gl)
            return
        }
        onGlReadyListeners.add(fn)
    }

    /**
     * Update the OpenGLTexture, must be called from the OpenGL thread
     */
    private fun update(): OpenGLTexture? {
        // Null before setupSurfaceTexture has run and after closeCamera, in which case no frame is
        // delivered.
        val texture = outputTexture ?: return null
        return texture.locked {
            // updateTexImage latches the newest camera buffer into the GL texture and must run on
            // the thread that owns the context, which is the camera queue.
            surfaceTexture?.updateTexImage()

            // On the emulator a fixed transform is used instead (see setupSurfaceTexture)
            if (!isEmulator()) {
                surfaceTexture?.getTransformMatrix(texture.transform)
            }

            texture
        }
    }

    private fun setUpCameraOutputs(manager: CameraManager, frontFacing: Boolean) {
        try {
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // A camera that reports no facing is accepted; otherwise, for example, frontFacing
                // true skips a LENS_FACING_BACK camera.
                if (facing != null && facing.toInt() != (if (frontFacing) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)) {
                    continue
                }
                // A missing orientation makes !! throw a NullPointerException, which the catch
                // below logs, leaving cameraId null.
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                flashSupported =
                        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if (map != null) {

                    var selectedSize: Size? = null
                    for (size in map.getOutputSizes(SurfaceTexture::class.java)) {
                        // The loop keeps the last size that is large enough, not the smallest. For
                        // sizes 1920x1080, 1280x720, 640x480 in that order it ends with 1280x720.
                        if (size.width >= PREVIEW_WIDTH &&
                                size.height >= PREVIEW_HEIGHT) {
                            selectedSize = size
                        }
                    }

                    // If no size reaches 1280x720, the next camera with matching facing is tried.
                    if (selectedSize != null) {
                        previewSize = selectedSize
                        this.cameraId = cameraId
                        return
                    }
                }
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        } catch (e: NullPointerException) {
            Log.e(TAG, e.toString())
        }
    }

    private fun setupSurfaceTexture(selectedSize: Size): Surface {
        // The block runs on the camera queue, where the OpenGL context lives, and its last
        // expression, the Surface, is returned to the caller once the block has finished.
        return queueAndWait(backgroundQueue!!) {
            val textureId = createSurfaceTexture()
            surfaceTexture = SurfaceTexture(textureId)
            surfaceTexture!!.setDefaultBufferSize(selectedSize.width, selectedSize.height)
            surfaceTexture!!.setOnFrameAvailableListener { surfaceTexture ->
                cameraFrameCount.incrementAndGet()

                // backgroundQueue is null after stopBackgroundThread, so frames arriving during
                // shutdown are counted but not processed.
                val queue = backgroundQueue
                if (queue != null) {
                    queueAndWait(queue) {
                        val texture = update() ?: return@queueAndWait
                        // Notify listeners of updated image
                        onFramListenersLock.lock()
                        // The listeners are copied under the lock and called outside it, so a
                        // listener may add another listener without deadlocking.
                        val listeners = onFrameListeners.toList()
                        onFramListenersLock.unlock()
                        for (listener in listeners) {
                            listener(texture)
                        }
                    }
                }
            }

            surface = Surface(surfaceTexture)

            // Fix width, height if we need to
            if (!isEmulator() && (sensorOrientation == 90 || sensorOrientation == 270)) {
                outputTexture = OpenGLTexture(textureId, selectedSize.height, selectedSize.width)
            } else {
                outputTexture = OpenGLTexture(textureId, selectedSize.width, selectedSize.height)
            }

            if (isEmulator()) {
                outputTexture?.transform =
                        Mat4.scale(-1f, -1f, 1f).mul(Mat4.translate(1f, 1f, 0f))
                                .floatArray()
            }
            surface!!
        }
    }

    private fun createSurfaceTexture(): Int {
        val glIds = IntArray(1)
        // An error here is only logged; glIds[0] is returned either way.
        GLES20.glGenTextures(1, glIds, 0)
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "Error creating opengl texture: $error")
        }
        return glIds[0]
    }

    /**
     * Set at the start of openCamera and cleared on every failed open and in the finally block of
     * closeCamera, so start called twice opens the device only once.
     */
    private val cameraOpened = AtomicBoolean(false)
    @Synchronized
    private fun openCamera(cameraId: String) {
        if (cameraOpened.get()) {
            Log.i(TAG, "Camera has already been opened")
            return
        }
        Log.i(TAG, "Opening camera $cameraId")
        cameraOpened.set(true)
        // The thread and GL context exist before the permit is taken, so every failure path below
        // has to stop the thread again.
        val backgroundHandler = startBackgroundThread()
        try {
            // The permit taken here is given back in onOpened or onDisconnected of stateCallback, or
            // below when opening fails.
            if (!cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                stopBackgroundThread()
                cameraOpened.set(false)
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
            // The field is set only after openCamera succeeds; resume uses it to post the
            // repeating request.
            this.backgroundHandler = backgroundHandler
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            cameraOpenCloseLock.release()
            stopBackgroundThread()
            cameraOpened.set(false)
        } catch (e: InterruptedException) {
            // No permit was acquired when the wait is interrupted, so unlike the other failure
            // paths this one does not release it.
            stopBackgroundThread()
            cameraOpened.set(false)
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        } catch (e: SecurityException) {
            cameraOpenCloseLock.release()
            stopBackgroundThread()
            cameraOpened.set(false)
            throw RuntimeException("CameraWrapper permissions denied")
        }
    }

    /**
     * Closes the current [CameraDevice].
     */
    @Synchronized
    private fun closeCamera() {
        try {
            // The device is closed before the thread stops, and the surfaces are released after
            // the thread has ended (or on it, when a device callback closes the camera), so no frame
            // callback touches a released SurfaceTexture.
            if (cameraDevice != null) {
                // Blocks until onOpened or onDisconnected has given back the permit taken in
                // openCamera.
                cameraOpenCloseLock.acquire()
                cameraDevice!!.close()
                cameraDevice = null
                cameraOpenCloseLock.release()
            }
            // This releases the GL context and waits for queued messages, including pending frame
            // work, to finish before the SurfaceTexture is released below.
            stopBackgroundThread()
            surfaceTexture?.release()
            surfaceTexture = null
            surface?.release()
            surface = null
            outputTexture = null
            // Closing the CameraDevice also closes its capture session, so here only the reference
            // is dropped.
            cameraCaptureSession = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            // The flag is reset even when the wait was interrupted, so a later start can open the
            // camera again.
            cameraOpened.set(false)
        }
    }

    /**
     * Starts a background thread and its [Handler].
     */
    private fun startBackgroundThread(): Handler {
        Log.i(TAG, "Creating background thread")
        val thread = HandlerThread("imageAvailableListener")
        thread.start()

        val handler = NamedHandler(thread.looper, "CameraWrapper Handler")
        backgroundThread = thread

        // setupSurfaceTexture and the frame-available listener both use this queue to reach the
        // thread the context belongs to.
        backgroundQueue = DispatchQueue(HandlerRef(handler), "Camera Wrapper Queue")

        // Request a gl context
        val gl = OpenGLContext.create(backgroundQueue!!).logError("CameraWrapper failed to create OpenGL context")
        // When no context is created, the waiting callbacks are not run and openglContext stays
        // null, so withContext keeps queuing them.
        if (gl != null) {
            // The callbacks run on the thread that called start, before openglContext is assigned.
            for (listener in onGlReadyListeners) {
                listener(gl)
            }
            openglContext = gl
            Log.i(TAG, "Created OpenGL context for camera thread ${threadId()}")
        }

        return handler
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        Log.i(TAG, "Stopping background thread")

        // The OpenGL context is current on this thread, so it ends with it; the next start creates
        // a new one.
        openglContext?.release()
        openglContext = null
        // quitSafely lets already queued messages run before the looper ends; join then waits for
        // the thread to finish, unless a device callback stops the thread from on it.
        backgroundThread?.quitSafely()
        try {
            // Device callbacks run on this thread and can call closeCamera. A thread joining
            // itself would never return, so the join is skipped in that case.
            if (backgroundThread != Thread.currentThread()) {
                backgroundThread?.join()
            }
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } finally {
            backgroundThread = null
            backgroundHandler = null
            backgroundQueue = null
        }
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession(cameraDevice: CameraDevice) {
        try {
            val size = previewSize
            // previewSize is set only by setUpCameraOutputs, together with cameraId.
            if (size == null) {
                Log.e(TAG, "The camera does not have a resolution set")
                closeCamera()
                return
            }
            val surface = setupSurfaceTexture(size)

            // We set up a CaptureRequest.Builder with the output Surface.
            val builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(surface)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

            setAutoFlash(builder)
            previewRequest = builder.build()

            // With a null handler, the session callbacks use the looper of the current thread,
            // which is the camera handler thread because onOpened runs there.
            cameraDevice.createCaptureSession(listOf(surface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                            // The session can finish configuring after closeCamera has run, and is
                            // then left unused.
                            if (this@CameraWrapper.cameraDevice == null || !cameraOpened.get()) {
                                Log.w(TAG, "Camera already closed")
                                return
                            }

                            // When the session is ready, we start displaying the preview.
                            this@CameraWrapper.cameraCaptureSession = cameraCaptureSession
                            // Marking the camera paused first makes resume pass its early return
                            // and send previewRequest.
                            this@CameraWrapper.cameraPaused = true
                            this@CameraWrapper.resume()
                        }

                        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                            Log.e(TAG, "CameraWrapper configuration failed")
                            closeCamera()
                        }
                    }, null)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }

    }

    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {
        // CONTROL_AE_MODE is left at the template default when the camera has no flash.
        if (flashSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
    }

    private val stateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(cameraDevice: CameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here.
            cameraOpenCloseLock.release()
            // Stored only after the permit is released, which onDisconnected uses to tell whether
            // onOpened has already run.
            this@CameraWrapper.cameraDevice = cameraDevice
            createCameraPreviewSession(cameraDevice)
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            Log.i(TAG, "Camera closed")
            // Before onOpened, releases the permit from openCamera so that closeCamera can acquire it
            // again without blocking, and closes the device, which is not stored yet.
            if (this@CameraWrapper.cameraDevice == null) {
                cameraOpenCloseLock.release()
                cameraDevice.close()
            }
            closeCamera()
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            Log.e(TAG, "Error opening camera: $error")
            // An error is handled exactly like a disconnect: the permit is released if still taken and
            // everything is closed.
            onDisconnected(cameraDevice)
        }
    }
}
