/*
 * Smooths a stream without mutation: stabilize returns the output together with a new filter that
 * holds it, and the first input passes through unchanged.
 */
package co.evrivik.math

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/** Signal to noise ratio filter **/
class SNRStabilizer<T : Vec<T>> private constructor(
    private val smoothing : Float,
    private val scale : Float,
    private val last : T?)
: Stabilizer<T> {

    constructor(smoothing : Float, snr : Float, signalSmoothingRatio : Float = 0.01f)
        :this(smoothing, sqrt(-ln(signalSmoothingRatio)) / snr, null)

    override fun stabilize(newValue : T) = when (last) {
        null -> Pair(SNRStabilizer<T>(smoothing, scale, newValue), newValue)
        else -> {
            // Per element, the weight on the last value is smoothing * exp(-(d * scale)^2). A jump
            // d equal to snr leaves signalSmoothingRatio * smoothing, so large jumps are followed
            // quickly.
            val alpha = (last - newValue) * scale elementWise { x -> exp(-x * x) * smoothing }
            val v = last * alpha + newValue * (1 - alpha)
            Pair(SNRStabilizer<T>(smoothing, scale, v), v)
        }}
}
