/*
 * Draws 4000 values from seeded RandomValue generators and checks their ranges and shapes, then
 * checks the distribution and transform functions directly with worked numbers.
 */
package co.evrivik.math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric: kotlin.random.Random looks up android.os.Build when first used. */
@RunWith(RobolectricTestRunner::class)
class RandomValueTest {
    /**
     * Fixed seeds make every run repeat the same 4000 draws, so the tolerances below hold each
     * time.
     */
    private fun RandomValue.draws() = List(4000) { this() }

    @Test
    fun drawsStayInRangeAndFollowTheDistribution() {
        assertTrue(RandomValue.interval(10f, 30f, seed = 1).draws().all { it in 10f..30f })
        // With the median at 2, half the draws fall below it.
        val median = RandomValue.create(0f, 10f, mode = 2f, kurtosis = 3f, rareShare = 0f, modeIsMedian = true, seed = 2).draws()
        assertTrue(median.all { it in 0f..10f })
        // With 4000 draws the share's standard error is about 0.008, so 0.03 leaves room for
        // nearly four of them.
        assertEquals(0.5, median.count { it < 2f } / 4000.0, 0.03)
        // A kurtosis above 1 gathers draws in the middle, far more than the uniform half.
        val peaked = RandomValue.zeroed(kurtosis = 3f, rareShare = 0f, seed = 3).draws()
        // A uniform spread over -1 to 1 would put about 2000 draws in the middle half; more than
        // 3000 shows the peak.
        assertTrue(peaked.all { it in -1f..1f } && peaked.count { it in -0.5f..0.5f } > 3000)
    }

    @Test
    fun modeAndRareShareReshapeTheTransform() {
        val mode = RandomDistributionPoly(3f)(0.2f)
        // The share below rareShare (0.1) is spread uniformly; the rest sees x == mode land on mode.
        assertEquals(0.5f, mode(0.05f), 1e-6f)
        // This input lies 0.2 of the way through the remaining share, and that point lands on the
        // mode 0.2.
        assertEquals(0.2f, mode(0.1f + 0.9f * 0.2f), 1e-5f)
        // The uniform distribution leaves its input unchanged, whatever the mode.
        assertEquals(0.7f, RandomDistributionUniform()(0.3f)(0.7f), 0f)
        // Kurtosis 3 pulls 0.75 toward the middle: 0.5 + 0.5 (1 - 0.5^(1/3)).
        assertEquals(0.6031f, RandomTransformPoly(3f)(0.75f), 1e-4f)
    }
}
