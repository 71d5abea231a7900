/*
 * For each pair, scales each weight by the complement of the other, so both shrink when both are
 * active. For example, a=0.8 and b=0.5 give a=0.4 and b=0.1.
 */
package co.evrivik.tracker.internal

internal class BPFixConflictingDampeningBoth(private val bsToFix: Iterable<Pair<String, String>>): BlendshapeProcessor {

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val newBlendshapes = blendshapes.toMutableMap()
        for ((a, b) in bsToFix) {
            // Reads from the map being updated, so a later pair sharing a name sees earlier pairs'
            // results.
            val aVal = newBlendshapes[a] ?: 0f
            val bVal = newBlendshapes[b] ?: 0f
            newBlendshapes[a] = (1f - bVal) * aVal
            newBlendshapes[b] = bVal * (1f - aVal)
        }
        return Pair(this, newBlendshapes)
    }
}
