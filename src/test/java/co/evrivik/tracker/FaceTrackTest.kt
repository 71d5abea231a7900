/*
 * Runs the TFLite face tracker under Robolectric, with models read from the app's resources and an
 * OpenGLContext. A FaceTrack starts Empty, and newTrack on a texture makes it Valid by running
 * face detection and then the face model on the detected region. FaceTrackerTFLite is also built
 * directly with a fake detector, or with a Resizer whose implementation is faked. Model creation
 * is asynchronous, and each test waits for it with waitFor.
 */
package co.evrivik.tracker

import co.evrivik.functional.Try
import co.evrivik.io.ApplicationContext
import co.evrivik.io.Path
import co.evrivik.io.ResourceFileSystem
import co.evrivik.math.Vec2
import co.evrivik.renderer.OpenGLContext
import co.evrivik.tracker.internal.FaceDetector
import co.evrivik.tracker.internal.FaceTrackerResultInternal
import co.evrivik.tracker.internal.FaceTrackerTFLite
import co.evrivik.tracker.internal.Rect
import co.evrivik.tracker.internal.Resizer
import co.evrivik.tracker.internal.ResizerImpl
import co.evrivik.tracker.internal.TfLiteModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.FloatBuffer

@RunWith(RobolectricTestRunner::class)
class FaceTrackTest {
    private val assets = ResourceFileSystem(ApplicationContext(RuntimeEnvironment.getApplication()))
    private val context = OpenGLContext.create().getOrThrow()
    /**
     * A 640x480 texture whose id is 1.
     */
    private val image = OpenGLTexture(1, 640, 480)

    @Test
    fun factoryBuildsAnEmptyTrackAndAMissingModelIsAnError() {
        val track = FaceTrackFactories.faceTrackFactoryTFLite(Precision.High, true).create(assets, context).waitFor(10_000)!!.getOrThrow()
        assertEquals(FaceTrackStatus.Empty, track.status)
        assertEquals("face-size16", track.version)
        val noModels = ResourceFileSystem(ApplicationContext(RuntimeEnvironment.getApplication()), Path("io"))
        // There are no model files under the io folder, so creating the factory yields an error
        // instead of a track.
        assertTrue(FaceTrackFactories.faceTrackFactoryTFLite(Precision.Low, false).create(noModels, context).waitFor(10_000) is Try.Error)
    }

    @Test
    fun newTrackRunsDetectionAndTheFaceModel() {
        val track = FaceTrackFactories.faceTrackFactoryTFLite(Precision.High, true).create(assets, context).waitFor(10_000)!!.getOrThrow()
            .newTrack(image)
        // Zero outputs: every Yolo box passes (sigmoid 0 = 0.5); the largest, anchor 112x155 in cell (0, 0) of the
        // 320x256 input, becomes a square of 1.2 * 155/256 * 480 px at x 0.0125 * 640, y (1 - 1/64) * 480, which
        // the code moves to its corner (0.55 of the side down). The face model's nose (0, 0) gives that corner.
        assertEquals(FaceTrackStatus.Valid, track.status)
        // Worked through: the side is 1.2 * 155 / 256 * 480 = 348.75 px. x is 8 - 348.75 / 2 =
        // -166.375, and y is 472.5 - 0.55 * 348.75 = 280.6875, each divided by the image size.
        assertEquals(-166.375f / 640, track.normalizedImagePosition.x, 1e-6f)
        assertEquals(280.6875f / 480, track.normalizedImagePosition.y, 1e-6f)
        assertEquals(0f, track.normalizedImageScale)
        assertEquals(listOf(0f, 0f, 0f, 0f), with(track.rotationQuaternion) { listOf(x, y, z, w) })
        assertEquals(42, track.blendshapes.size)
        assertEquals(0f, track.blendshapes["jawOpen"])
    }

    @Test
    fun aFailingResizerIsAnErrorNotAHang() {
        assertThrows(IllegalStateException::class.java) {
            // The impl factory throws, and the constructor must pass that exception to its caller
            // rather than wait for an impl that never arrives.
            Resizer(2, 2, 3, context) { _, _, _ -> throw IllegalStateException("no GL") }
        }
    }

    @Test
    fun noFaceRectGivesNoResult() {
        val noFace = object : FaceDetector {
            override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResultInternal?): Pair<FaceDetector, Rect?> = this to null
        }
        val tracker = FaceTrackerTFLite.create(assets, "face-size16_192", context, noFace).waitFor(10_000)!!.getOrThrow()
        // The detector gives no rect, so track gives no result.
        assertNull(tracker.track(image).second)
    }

    @Test
    fun aResultKeepsItsCropWhenTheNextFrameIsTracked() {
        val face = object : FaceDetector {
            override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResultInternal?): Pair<FaceDetector, Rect?> = this to Rect(0f, 0f, 64f, 64f)
        }
        // Like ResizerGL20, it hands out one buffer that the next frame overwrites; here with the frame's texture id.
        val reused = FloatBuffer.allocate(192 * 192 * 3)
        val resizer = Resizer(192, 192, 3, context) { _, _, _ ->
            object : ResizerImpl {
                override fun resize(sourceTexture: OpenGLTexture, cropRect: Rect, onBufferAvailable: (buffer: FloatBuffer) -> Unit) =
                    onBufferAvailable(reused.put(0, sourceTexture.id.toFloat()))
            }
        }
        val model = TfLiteModel.create(assets, "face-size16_192").waitFor(10_000)!!.getOrThrow()
        // track returns the next tracker along with the result. The second frame goes through that
        // tracker, and its texture id 2 overwrites reused[0].
        val (tracker, first) = FaceTrackerTFLite("v", emptyList(), model, face, Vec2(1f, 0f), resizer, null).track(OpenGLTexture(1, 640, 480))
        tracker.track(OpenGLTexture(2, 640, 480))
        // The first result's crop still holds 1, the first frame's id, so the result keeps its own
        // copy of the crop rather than the shared buffer.
        assertEquals(1f, (first!!.croppedImage as FloatBuffer)[0])
    }
}
