/*
 * Gives Float pi constants, degree and radian conversions, and rounding of a Num to a set number
 * of decimal places.
 */
package co.evrivik.math

import kotlin.math.PI
import kotlin.math.roundToInt

val PIf: Num = PI.toFloat()

val PIn: Num = PIf

val radianPerDegree = PIn / 180.n

val degreePerRadian = 180.n / PIn

// Extending object: Num

val Int.radians: Num get() = this * radianPerDegree

val Num.radians: Num get() = this * radianPerDegree

val Double.radians: Num get() = toFloat() * radianPerDegree

val Num.degrees: Num get() = this * degreePerRadian

val Double.degrees: Num get() = toFloat() * degreePerRadian

fun Num.roundToDecimals(decimals: Int): Float {
    var i = 1
    for (e in 0 until decimals) {
        i *= 10
    }
    val pow = i.toFloat()
    // For 3.14159 with 2 decimals, i=100 and n=314, so the result is 3 + 14/100 = 3.14.
    val n = (this * pow).roundToInt()
    // integer part plus the fractional remainder
    return n / i + n % i / pow
}
