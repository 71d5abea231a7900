/*
 * Evaluates a scene graph's animations per model and time. The constructor builds every
 * animation's animators once, as Channels. startModelAnimations and stopModelAnimation change only
 * the playing map. frame turns the time into a local time for each playing animation, evaluates
 * its animators and stores the results. Every call passes its state into a new instance that
 * shares sceneGraph and channels, so a caller keeps the latest instance and reads bones,
 * blendshapes and finishedModels from the one frame returned.
 */
package co.evrivik.model

import co.evrivik.math.Animator
import co.evrivik.math.ConfigurableAnimator
import co.evrivik.math.Mat4
import co.evrivik.math.Quaternion
import co.evrivik.math.SimpleAnimator
import co.evrivik.math.Vec3
import co.evrivik.math.identity
import co.evrivik.math.quaternionSlerp
import co.evrivik.math.scale
import co.evrivik.math.toMat4
import co.evrivik.math.translate

/**
 * Plays the animations of a scene graph, started and stopped by model name. A frame gives the
 * animated bones, each a parent-relative matrix keyed by its graph node name, and the animated
 * blendshape weights, keyed "mesh:blendshape". Immutable: every change returns a new animator.
 */
class SceneAnimator private constructor(
    private val sceneGraph: SceneGraph,
    private val channels: Map<Animation, Channels>,
    private val playing: Map<String, Playback>,
    val blendshapes: Map<String, Float>,
    val bones: Map<String, Mat4>,
    val finishedModels: Collection<String>,
) {
    constructor(sceneGraph: SceneGraph) : this(
        sceneGraph, sceneGraph.animations.keys.associateWith { Channels(it) }, mapOf(), mapOf(), mapOf(), listOf()
    )

    /** Each animation's keys, made into animators once. */
    private class Channels(animation: Animation) {
        // One entry per node animation. An empty key list gives a null animator, which frame
        // replaces with a neutral value.
        val nodes = animation.nodeAnimations.map { node ->
            NodeChannels(
                node.nodeName,
                node.positionKeys.ifAny { SimpleAnimator(it) },
                node.rotationKeys.ifAny { ConfigurableAnimator(it, 1, quaternionSlerp()) },
                node.scaleKeys.ifAny { SimpleAnimator(it) },
            )
        }
        val blendshapes = animation.blendshapeAnimations.map { it.targetMeshes to SimpleAnimator(it.keys) }
    }

    /**
     * A data class, so that frame can destructure it.
     */
    private data class NodeChannels(
        val nodeName: String,
        val position: Animator<Vec3>?,
        val rotation: Animator<Quaternion>?,
        val scale: Animator<Vec3>?,
    )

    /** Local time is (time - startTime + startOffset); it repeats every period until maxPlayCount runs (none below 1) are done. */
    private class Playback(
        val startTime: Double,
        val startOffset: Float,
        val duration: Float?,
        val maxPlayCount: Int,
        val hiddenWhenNotPlaying: Boolean,
    )

    /**
     * Replaces any playback the model already had, so calling it again restarts the model, and it
     * clears the model's finished mark. bones and blendshapes stay unchanged until the next frame.
     * Example: with currentTime 10, startDelay 1 and startOffset 0.5, the local time at time 11.25
     * is 0.75.
     */
    fun startModelAnimations(
        modelName: String,
        currentTime: Double,
        startDelay: Float,
        startOffset: Float,
        duration: Float?,
        maxPlayCount: Int,
        hiddenWhenNotPlaying: Boolean,
    ): SceneAnimator = SceneAnimator(
        sceneGraph, channels,
        playing + (modelName to Playback(currentTime + startDelay, startOffset, duration, maxPlayCount, hiddenWhenNotPlaying)),
        blendshapes, bones, finishedModels - modelName,
    )

    /**
     * The model's bones and weights drop out at the next frame, because frame rebuilds both maps.
     */
    fun stopModelAnimation(modelName: String): SceneAnimator =
        SceneAnimator(sceneGraph, channels, playing - modelName, blendshapes, bones, finishedModels - modelName)

    fun frame(time: Double): SceneAnimator {
        /**
         * Fresh maps on each call, so only animations that are playing now contribute.
         */
        val blendshapes = HashMap<String, Float>()
        val bones = HashMap<String, Mat4>()
        val finished = LinkedHashSet<String>()
        for ((animation, scopes) in sceneGraph.animations) {
            // Looked up by model name, so all of a model's animations share one playback.
            val playback = playing[animation.modelName] ?: continue
            val period = playback.duration ?: animation.duration
            // The subtraction is done in Double before narrowing to Float, so large absolute times
            // keep their fraction.
            val elapsed = (time - playback.startTime).toFloat() + playback.startOffset
            // Still inside the start delay: the animation contributes nothing and is not marked
            // finished.
            if (elapsed < 0f) continue
            // With period 2 and maxPlayCount 3, elapsed 5.5 plays at local time 1.5 and elapsed 6
            // stops. A count below 1 never stops. Only hidden-when-not-playing models are reported
            // as finished.
            if (playback.maxPlayCount > 0 && elapsed >= period * playback.maxPlayCount) {
                if (playback.hiddenWhenNotPlaying) finished.add(animation.modelName)
                continue
            }
            // A zero period would make the float remainder NaN, so such animations hold at time 0.
            val localTime = if (period > 0f) elapsed % period else 0f
            // Never misses, because channels was built from the same animation keys.
            val animators = channels.getValue(animation)
            for ((nodeName, position, rotation, scale) in animators.nodes) {
                // Missing channels fall back to unit scale, identity rotation and zero
                // translation. The three parts are multiplied in the order scale, rotation,
                // translation.
                val matrix = Mat4.scale(scale?.frame(localTime) ?: Vec3(1f, 1f, 1f))
                    .mul(rotation?.frame(localTime)?.toMat4() ?: Mat4.identity())
                    .mul(Mat4.translate(position?.frame(localTime) ?: Vec3(0f, 0f, 0f)))
                // Unscoped animations use the node name as the key; scoped ones write one copy per
                // scope. A later animation writing the same key overwrites an earlier one.
                if (scopes.isEmpty()) bones[nodeName] = matrix
                else scopes.forEach { bones[GraphNode.concatNamePath(it.name, nodeName)] = matrix }
            }
            for ((meshes, animator) in animators.blendshapes) {
                val weights = animator.frame(localTime).blendshapes
                for (mesh in meshes) weights.forEach { (name, weight) -> blendshapes[ModelMesh.fullBlendshapeName(mesh, name)] = weight }
            }
        }
        /**
         * playing carries over; finishedModels holds only what this frame found.
         */
        return SceneAnimator(sceneGraph, channels, playing, blendshapes, bones, finished)
    }
}

/**
 * Returns null for an empty iterable, so no animator is ever built without keys.
 */
private fun <T, R> Iterable<T>.ifAny(make: (Iterable<T>) -> R): R? = if (any()) make(this) else null
