/*
 * Lets a blendshape filter keep per-frame state without mutation, by returning its successor.
 */
package co.evrivik.tracker.internal

/**
 * Post-processes a frame's blendshapes. Returns the processor to use for the next frame together
 * with the processed blendshapes.
 */
interface BlendshapeProcessor {
    fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>>
}
