/*
 * Reshapes the configured blendshape weights through sCurve and returns itself, since it keeps no
 * per-frame state.
 */
package co.evrivik.tracker.internal

internal class BPAmplify(private val bsToAmplify: Map<String, List<Float>>): BlendshapeProcessor {

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val newBlendshapes = blendshapes.toMutableMap()
        for ((k,v) in bsToAmplify) {
            val a = blendshapes[k] ?: 0f
            // Three parameters use sCurve's default centre of 0.5; a fourth sets the centre. A key
            // missing from the input is read as 0 and still written to the output.
            if (v.size == 3) {
                newBlendshapes[k] = sCurve(a, v[0], v[1], v[2])
            } else {
                newBlendshapes[k] = sCurve(a, v[0], v[1], v[2], v[3])
            }
        }
        return Pair(this, newBlendshapes)
    }
}
