/*
 * For each triple, only the second weight is reduced by the first times alpha; the first stays
 * unchanged. For example, a=1, alpha=0.5 and b=0.6 give b=0.3.
 */
package co.evrivik.tracker.internal

internal class BPFixConflictingPreferringFirst(private val bsToFix: Iterable<Triple<String, String, Float>>): BlendshapeProcessor {

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val newBlendshapes = blendshapes.toMutableMap()
        for ((a, b, alpha) in bsToFix) {
            val aVal = newBlendshapes[a] ?: 0f
            val bVal = newBlendshapes[b] ?: 0f
            newBlendshapes[b] = bVal * (1f - aVal * alpha)
        }
        return Pair(this, newBlendshapes)
    }
}
