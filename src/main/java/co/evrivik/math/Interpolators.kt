/*
 * Building blocks for key-framed animators: cumulative adds up key times, so 0, 1, 0.5 become 0,
 * 1, 1.5. The factories return interpolation functions of (alpha, start, end, previous key, next
 * key), and only the spline one reads the neighbour keys.
 */
package co.evrivik.math

import kotlin.math.PI
import kotlin.math.cos

// Turns relative key times into absolute ones by summing them up in order
fun <T> Iterable<Animator.Key<T>>.cumulative(): List<Animator.Key<T>> =
    runningReduce { k1, k2 ->
        Animator.Key(k1.time + k2.time, k2.value)
    }

val linearTransition: (Float) -> Float = { f: Float -> f }

/**
 * Eases in and out: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
 */
val cosineTransition: (Float) -> Float = { f: Float -> 0.5f - cos(PI.toFloat() * f) * 0.5f }

/**
 * The transition is applied to alpha before blending: from 0 to 8 at alpha 0.25, linear gives 2
 * and cosine gives about 1.17.
 */
fun <T : Vec<T>> vectorLerp(
    transition: (Float) -> Float = linearTransition
): (Float, T, T, Animator.Key<T>?, Animator.Key<T>?) -> T =
    { alpha, start, end, _, _ ->
        val progress = transition(alpha)
        start * (1 - progress) + end * progress
    }

/**
 * The component blend is normalized. When it has zero length, as for a quaternion and its negation
 * at the halfway point, the result falls back to Quaternion().
 */
fun quaternionLerp(
    transition: (Float) -> Float = linearTransition
): (Float, Quaternion, Quaternion, Animator.Key<Quaternion>?, Animator.Key<Quaternion>?) -> Quaternion =
    { alpha, start, end, _, _ ->
        val progress = transition(alpha)
        ((start * (1 - progress) + end * progress)).normalized() ?: Quaternion()
    }

/**
 * Takes no transition: alpha goes to slerp unchanged.
 */
fun quaternionSlerp(): (Float, Quaternion, Quaternion, Animator.Key<Quaternion>?, Animator.Key<Quaternion>?) -> Quaternion =
    { alpha, start, end, _, _ ->
        start.slerp(end, alpha)
    }

/**
 * At the ends of a track, where a neighbour key is null, start or end is used in its place.
 */
fun quaternionSpline(): (Float, Quaternion, Quaternion, Animator.Key<Quaternion>?, Animator.Key<Quaternion>?) -> Quaternion =
    { alpha, start, end, previousKey, nextKey ->
        start.spline(
            previousKey?.value ?: start,
            end,
            nextKey?.value ?: end,
            alpha
        )
    }
