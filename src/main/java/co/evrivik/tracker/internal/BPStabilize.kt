/*
 * Runs the whole blendshape set through a default stabilizer, then replaces the listed keys with
 * the output of per-key scalar stabilizers. Stabilizing returns new stabilizer instances, so
 * process returns a new BPStabilize holding them. The caller must use that returned processor on
 * the next frame, or the stabilizer state is lost.
 */
package co.evrivik.tracker.internal

import co.evrivik.avatar.ExpressionBlendshapes
import co.evrivik.math.Stabilizer
import co.evrivik.math.Vec1

internal class BPStabilize(private val defaultStabilizer: Stabilizer<ExpressionBlendshapes>,
                  private val stabilizers: Map<String, Stabilizer<Vec1>>): BlendshapeProcessor {

    private constructor(defaultStabilizer: Stabilizer<ExpressionBlendshapes>,
                stabilizers: Map<String, Stabilizer<Vec1>>,
                bsList: Iterable<String>) : this(defaultStabilizer, stabilizers)

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val bs = ExpressionBlendshapes(blendshapes)
        val (newStabilizer, newBs) = defaultStabilizer.stabilize(bs)
        val newStabilizers = mutableMapOf<String, Stabilizer<Vec1>>()
        val newBlendshapes = newBs.blendshapes.toMutableMap()
        stabilizers.forEach {
            // Each per-key stabilizer gets the raw input value, not the default-stabilized one,
            // with 0 for a missing key. Its result overwrites the default output for that key.
            val (newSt, newV) = it.value.stabilize(Vec1(blendshapes[it.key] ?: 0f))
            newStabilizers[it.key] = newSt
            newBlendshapes[it.key] = newV.x
        }
        return Pair(BPStabilize(newStabilizer, newStabilizers), newBlendshapes)
    }
}
