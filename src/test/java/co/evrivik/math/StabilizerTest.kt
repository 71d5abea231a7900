/*
 * Feeds four stabilizers a noisy constant and a sudden step, expecting each to damp the noise yet
 * reach the step's new level.
 */
package co.evrivik.math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class StabilizerTest {
    /** Feeds the series and gives the last output. */
    private fun <T> Stabilizer<T>.feed(values: List<T>): T = values.fold(this to values[0]) { (s, _), v -> s.stabilize(v) }.second

    /**
     * Alternates 0.02 either side of 1.
     */
    private val noisy = listOf(1f, 1.02f, 0.98f, 1.02f, 0.98f, 1.02f).map { Vec1(it) }
    /**
     * Four 1s then a jump to 5, which each stabilizer must follow to within 0.05 on that same
     * input.
     */
    private val step = List(4) { Vec1(1f) } + Vec1(5f)

    @Test
    fun stabilizersSmoothNoiseAndPassAStep() {
        val stabilizers = listOf<Stabilizer<Vec1>>(
            SNRStabilizer(0.9f, 1f),
            SNRStabilizerVec(Vec1(0.9f), Vec1(1f)),
            NoiseDetectStabilizer(0.5f, 0.1f, 4),
            ThresholdStabilizer(SNRStabilizer(0.9f, 1f), SNRStabilizer(0.9f, 0.1f), 3f))
        for (s in stabilizers) {
            // The last noisy input is 1.02; the output stays nearer the mean 1.
            assertTrue("$s", abs(s.feed(noisy).x - 1f) < 0.015f)
            assertEquals("$s", 5f, s.feed(step).x, 0.05f)
        }
    }
}
