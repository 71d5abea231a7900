/*
 * Smooths a vector one element at a time, with the blend weight driven by recent noise. Each
 * stabilize call adds the value to a sliding window of at most sampleCount samples and measures
 * the noise in that window. It then blends the previous output with the new value. The object
 * never changes, so callers must keep the returned stabilizer for the next call.
 */
package co.evrivik.math

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sign

// Adjusts stabilization based on recent noise levels

// base is the filter base, derived from 'smoothing' and 'noise'
// sampleCount is the number of elements over which noise is computed
internal class NoiseDetectStabilizer<T: Vec<T>> private constructor(
    private val base: Num,
    private val sampleCount: Int,
    private val last: T?,
    private val samples: List<T>): Stabilizer<T> {

    private companion object {

        /**
         * Noise is the summed absolute steps times the number of sign reversals, divided by max(1,
         * size-2). For samples 0, 1, 0 the sum is 2 and there is 1 reversal, so the noise is 2.
         * Samples must not be empty.
         */
        private fun <T: Vec<T>> computeNoise(samples: List<T>): T {
            var absSum = samples[0].zero()
            var changes = absSum
            var prevSign = changes
            val size = samples.size
            for (i in 1 until size) {
                val delta = samples[i] - samples[i - 1]
                absSum += delta.elementWise { abs(it) }
                val sign = delta.elementWise { it.sign }
                changes += sign.elementWise(prevSign) { a, b ->
                    if (a * b < 0) 1f else 0f
                }
                prevSign = sign
            }
            return absSum.times(changes.times(1f / max(1, samples.size - 2)))
        }
    }

    constructor(smoothing: Num, noise: Num, sampleCount: Int): this(
        ((1 - smoothing).pow(-1 / (noise * noise))),
        sampleCount,
        null,
        emptyList())

    private fun updatedSamples(newValue: T): List<T> {
        var s = samples
        if (s.size >= sampleCount) {
            s = s.drop(1)
        }
        return s + listOf(newValue)
    }

    // Stabilizer

    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> {
        val last = this.last
        return if (last != null) {
            val samples = updatedSamples(newValue)
            // The weight is base^(-noise²). When base is above 1, zero noise gives weight 1, so
            // the output takes the new value, and more noise keeps more of the previous output.
            val noiseFilters = computeNoise(samples).elementWise {
                base.pow(-it * it)
            }
            val stable = last.times(noiseFilters.elementWise { 1 - it }) + newValue.times(noiseFilters)
            return Pair(
                NoiseDetectStabilizer(base, sampleCount, stable, samples),
                stable)
        } else {
            // With no previous output, the value passes straight through, and the window stays
            // empty until the second call.
            Pair(
                NoiseDetectStabilizer(base, sampleCount, newValue, samples),
                newValue)
        }
    }
}
