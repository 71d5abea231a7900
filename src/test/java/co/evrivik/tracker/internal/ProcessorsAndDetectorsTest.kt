/*
 * Runs blendshape processors and face detector wrappers over short scripted sequences and checks
 * each output. Both kinds are immutable steps: process and detect return the next instance paired
 * with this frame's output. The run helpers carry that instance from frame to frame. Script
 * replays a fixed list of rectangles, so a wrapper's effect on a known input can be read off
 * directly.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.SNRStabilizer
import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import co.evrivik.tracker.OpenGLTexture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProcessorsAndDetectorsTest {
    private val image = OpenGLTexture(1, 640, 480)

    /** Answers its rectangles in turn. */
    private class Script(private val rects: List<Rect?>, private val i: Int = 0) : FaceDetector {
        // Each call returns a successor one index further on, so asking for more frames than rects
        // holds throws IndexOutOfBoundsException.
        override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResultInternal?) = Script(rects, i + 1) to rects[i]
    }

    private fun FaceDetector.run(n: Int): List<Rect?> {
        var detector = this
        // The tracker result passed in is always null, so wrappers that need a previous result are
        // tested on their own below.
        return List(n) { detector.detect(image, null).also { detector = it.first }.second }
    }

    private fun BlendshapeProcessor.run(vararg frames: Map<String, Float>): List<Map<String, Float>> {
        var processor = this
        return frames.map { processor.process(it).also { processor = it.first }.second }
    }

    @Test
    fun blendshapeProcessorsChangeASequence() {
        assertEquals(mapOf("jawOpen" to 0.109375f, "cheekPuff" to 0f),
            BPAmplify(mapOf("jawOpen" to listOf(2f, 2f, 2f), "cheekPuff" to listOf(2f, 2f, 2f, 0.5f))).process(mapOf("jawOpen" to 0.25f)).second)
        val symmetrised = BPSymmetrise(listOf("eyeBlink_L" to "eyeBlink_R")).run(mapOf("eyeBlink_L" to 0.5f, "eyeBlink_R" to 0.4f), mapOf("eyeBlink_L" to 1f, "eyeBlink_R" to 0f))
        assertEquals(0.45f, symmetrised[0]["eyeBlink_L"]!!, 1e-4f)
        assertEquals(0.45f, symmetrised[0]["eyeBlink_R"]!!, 1e-4f)
        // A 0.1 gap is averaged to 0.45 on both sides, while a full 1 against 0 gap passes
        // unchanged.
        assertEquals(mapOf("eyeBlink_L" to 1f, "eyeBlink_R" to 0f), symmetrised[1])
        assertEquals(0.4f, BPFixConflictingDampeningBoth(listOf("a" to "b")).process(mapOf("a" to 0.8f, "b" to 0.5f)).second["a"]!!, 1e-6f)
        // With a at 1 and factor 0.5, b falls from 0.6 to 0.3.
        assertEquals(0.3f, BPFixConflictingPreferringFirst(listOf(Triple("a", "b", 0.5f))).process(mapOf("a" to 1f, "b" to 0.6f)).second["b"]!!, 1e-6f)
        // The default stabilizer smooths the step; jawOpen's own, with no smoothing, passes it.
        val stabilised = BPStabilize(SNRStabilizer(0.5f, 10f), mapOf("jawOpen" to SNRStabilizer(0f, 10f)))
            .run(mapOf("eyeBlink_L" to 0f, "jawOpen" to 0f), mapOf("eyeBlink_L" to 1f, "jawOpen" to 1f))
        assertTrue(stabilised[1]["eyeBlink_L"]!! in 0.4f..0.6f)
        assertEquals(1f, stabilised[1]["jawOpen"])
    }

    @Test
    fun detectorWrappersChangeASequence() {
        val a = Rect(0f, 0f, 100f, 100f)
        val nearA = Rect(2f, 2f, 100f, 100f)
        val b = Rect(20f, 0f, 100f, 200f)
        // nearA is 2 off on each axis, under the 5.0 threshold, so a is repeated; b is 20 off and
        // taller, so it is taken.
        assertEquals(listOf(a, a, b), FaceDetectorThresholdStabilized(5.0, Script(listOf(a, nearA, b))).run(3))
        // Each side grows by (1.5 − 1) × 100 = 50, which gives origin −50 and size 200; a frame
        // with no face stays null.
        assertEquals(listOf(Rect(-50f, -50f, 200f, 200f), null), FaceDetectorExpander(1.5f, Script(listOf(a, null))).run(2))
        // y moves by 0.1 × height 200 = 20.
        assertEquals(listOf(Rect(20f, 20f, 100f, 200f)), FaceDetectorVerticalOffset(0.1f, Script(listOf(b))).run(1))
        // The fallback is asked only when the main detector finds nothing, and advances only then.
        assertEquals(listOf(a, b, nearA), FaceDetectorFallback(Script(listOf(null, b, null)), Script(listOf(a, nearA))).run(3))
        val stabilised = FaceDetectorStabilized(SNRStabilizer(0.5f, 1000f), SNRStabilizer(0.5f, 1000f), Script(listOf(a, Rect(10f, 10f, 120f, 120f)))).run(2)
        assertEquals(a, stabilised[0])
        assertEquals(5f, stabilised[1]!!.x, 0.05f)
        // The first rectangle passes unchanged, then smoothing 0.5 lands halfway: x goes from 0 to
        // 10 and gives 5, width goes from 100 to 120 and gives 110.
        assertEquals(110f, stabilised[1]!!.width, 0.05f)
        // From the previous result: the head (y flipped) in the crop, a square of crop height * scaleInCrop.
        val previous = FaceTrackerResultImpl(emptyMap(), Vec2(0f, 0f), 0f, Vec4(0f, 0f, 0f, 1f), true, Vec2(0.5f, 0.25f), 0.5f, Rect(100f, 50f, 200f, 200f))
        // Side is 200 × 0.5 = 100, centre x is 100 + 0.5 × 200 = 200, and centre y is 50 + (1 −
        // 0.25) × 200 = 200, so the corner is 150, 150.
        assertEquals(Rect(150f, 150f, 100f, 100f), FaceDetectorTrackerResult().detect(image, previous).second)
        assertEquals(null, FaceDetectorTrackerResult().detect(image, previous.copy(isFace = false)).second)
    }
}
