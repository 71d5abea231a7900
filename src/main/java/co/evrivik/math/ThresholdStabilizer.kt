/*
 * Feeds each new value to both wrapped stabilizers and blends their outputs per element, then
 * returns a new ThresholdStabilizer built from both advanced stabilizers and the same threshold.
 */
package co.evrivik.math

import kotlin.math.exp

/**
 * Blends between below and above stabilizers based on a sigmoid function of the value.
 * */

class ThresholdStabilizer<T: Vec<T>>(private val below: Stabilizer<T>, private val above: Stabilizer<T>, private val threshold: Float): Stabilizer<T> {
    private companion object {
        private fun sigmoid(x: Float): Float {
            return 1f / (1f + exp(-x))
        }
    }

    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> {
        val (nBelow, vBelow) = below.stabilize(newValue)
        val (nAbove, vAbove) = above.stabilize(newValue)

        // Weight per element is 0.5 at the threshold, near 1 well above it and near 0 well below
        // it.
        val w = newValue.elementWise { value -> sigmoid(value - threshold) }
        val retV = vBelow * (1f - w) + vAbove * w
        return Pair(ThresholdStabilizer(nBelow, nAbove, threshold), retV)
    }
}
