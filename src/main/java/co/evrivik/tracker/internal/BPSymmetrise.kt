/*
 * Pulls each pair of weights toward their mean when they are close, and leaves them apart when
 * they differ strongly.
 */
package co.evrivik.tracker.internal

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal class BPSymmetrise(private val bsToSymmetrise: Iterable<Pair<String, String>>, private val power: Float = 8f): BlendshapeProcessor {

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val newBlendshapes = blendshapes.toMutableMap()
        for ((a, b) in bsToSymmetrise) {
            val aVal = blendshapes[a] ?: 0f
            val bVal = blendshapes[b] ?: 0f
            // k is the relative difference raised to power. The 0.01 floor avoids dividing by zero
            // when both are 0. For example, a=0.5 and b=0.4 give k≈2.6e-6, so both become about
            // 0.45; a=1 and b=0 give k=1, so they are unchanged.
            val k = (min(1f, abs(aVal - bVal) / max(max(aVal, bVal), 0.01f)).pow(power))
            val mean = (1f-k) * (aVal + bVal) / 2f
            newBlendshapes[a] = aVal * k + mean
            newBlendshapes[b] = bVal * k + mean
        }
        return Pair(this, newBlendshapes)
    }
}
