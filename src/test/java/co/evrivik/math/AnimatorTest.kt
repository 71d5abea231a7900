/*
 * Checks key-based animators: SimpleAnimator interpolating vectors, ConfigurableAnimator looping a
 * number of runs with vector lerp or quaternion slerp, and the neighbouring keys a custom
 * interpolator receives around each segment.
 */
package co.evrivik.math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AnimatorTest {
    @Test
    fun animatorsInterpolateKeyedValuesOverTime() {
        // Keys are listed out of time order, yet frame goes from 0 at time 0 to 20 at time 10, so
        // 2.5 gives 5 and times past 10 hold 20.
        val simple: Animator<Vec1> = SimpleAnimator(listOf(Animator.Key(10f, Vec1(20f)), Animator.Key(0f, Vec1(0f))))
        assertEquals(5f, simple.frame(2.5f).x, 1e-5f)
        assertEquals(20f, simple.frame(11f).x, 0f)
        assertTrue(simple.finished(10.5f))

        // Relative times 0, 1, 1 become 0, 1, 2; two runs loop once, then hold the last value.
        val keys = listOf(Animator.Key(0f, Vec1(0f)), Animator.Key(1f, Vec1(10f)), Animator.Key(1f, Vec1(0f))).cumulative()
        val looped = ConfigurableAnimator(keys, 2, vectorLerp())
        // The run lasts 2, so 2.5 is 0.5 into the second run, halfway from 0 to 10: 5.
        assertEquals(5f, looped.frame(0.5f).x, 1e-5f)
        assertEquals(5f, looped.frame(2.5f).x, 1e-5f)
        // Two runs of 2 end at 4; 3.5 is still inside, and 4.5 is past the end and holds the last
        // value 0.
        assertFalse(looped.finished(3.5f))
        assertEquals(0f, looped.frame(4.5f).x, 0f)
        assertTrue(looped.finished(4.5f))

        // Halfway from the identity to a quarter turn about z, slerp gives an eighth turn of PI/4.
        val turn = ConfigurableAnimator(listOf(Animator.Key(0f, Quaternion()), Animator.Key(1f, Quaternion.fromRotation(PIf / 2, Vec3.zAxis))), 1, quaternionSlerp())
        assertEquals(PIf / 4, turn.frame(0.5f).toRotation().first, 1e-5f)
    }

    @Test
    fun configurableAnimatorHandsTheKeysAroundTheGap() {
        val seen = mutableListOf<Pair<Float?, Float?>>()
        // Keys at times 0 to 3 with values 0, 10, 20 and 30.
        val keys = (0..3).map { Animator.Key(it.toFloat(), it.toFloat() * 10) }
        // The lambda gets the fraction, the segment's start and end values, and the keys just
        // before and after the segment, null at either end.
        val animator = ConfigurableAnimator(keys, 1) { a, s, e, p: Animator.Key<Float>?, n: Animator.Key<Float>? ->
            seen += p?.value to n?.value
            s + (e - s) * a
        }
        assertEquals(5f, animator.frame(0.5f), 1e-5f)
        assertEquals(15f, animator.frame(1.5f), 1e-5f)
        assertEquals(25f, animator.frame(2.5f), 1e-5f)
        // The first segment has no key before it and the last none after, so each pair holds a
        // null there.
        assertEquals(listOf(null to 20f, 0f to 30f, 10f to null), seen)
    }
}
