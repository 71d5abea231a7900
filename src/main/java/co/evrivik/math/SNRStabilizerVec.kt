/*
 * Same filter as SNRStabilizer, but smoothing and snr are vectors, so each component gets its own
 * strength and noise scale. stabilize returns the output with a new filter, and the first input
 * passes through.
 */
package co.evrivik.math

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/** Signal to noise ratio filter **/
class SNRStabilizerVec<T : Vec<T>> private constructor(
    private val smoothing : T,
    private val scale : T,
    private val last : T?)
: Stabilizer<T> {

    constructor(smoothing : T, snr : T, signalSmoothingRatio : Float = 0.01f)
    :this(smoothing, sqrt(-ln(signalSmoothingRatio)) / snr, null)

    override fun stabilize(newValue : T) = when (last) {
        null -> Pair(SNRStabilizerVec<T>(smoothing, scale, newValue), newValue)
        else -> {
            // smoothing multiplies after the exponential, so component i weighs the last value by
            // smoothing_i * exp(-(d_i * scale_i)^2).
            val alpha = ((last - newValue) * scale elementWise { x -> exp(-x * x) }) * smoothing
            val v = last * alpha + newValue * (1 - alpha)
            Pair(SNRStabilizerVec<T>(smoothing, scale, v), v)
        }}
}
