/*
 * Maps a weight, clamped to [0,1], by blending x^lower with 1-(1-x)^upper, weighted by a stiffness
 * curve split at centre.
 */
package co.evrivik.tracker.internal

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

fun sCurve(value: Float, stiffness: Float, lower: Float, upper: Float, centre: Float = 0.5f): Float {
    fun pow(x: Float, m: Float) = m * (x / m).pow(stiffness)
    fun centred(x: Float) = if (x <= centre) pow(x, centre) else 1-pow(1-x, 1-centre)
    fun sCurve(x: Float) = x.pow(lower) * (1 - centred(x)) + (1 - (1 - x).pow(upper)) * centred(x)
    return sCurve(max(0f, min(1f, value)))
}
