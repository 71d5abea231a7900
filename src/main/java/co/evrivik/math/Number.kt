/*
 * Fixes Num as Float and converts Doubles, Ints, lists and varargs into Num or FloatArray.
 */
package co.evrivik.math

import kotlin.random.Random

typealias Num = Float

fun numArrayOf(vararg elements: Double) = FloatArray(elements.size) { elements[it].n }

fun numArrayOf(vararg elements: Float): FloatArray = elements.copyOf()

fun numArrayOf(vararg elements: Int) = FloatArray(elements.size) { elements[it].n }

/**
 * The unused dummy parameter keeps this signature apart from the Double-list overload after type
 * erasure.
 */
fun List<Float>.toNumArray(dummy: Float? = null) = toFloatArray()

fun List<Double>.toNumArray(dummy: Double? = null) = map { it.toFloat() }.toFloatArray()

fun Random.nextNum() = nextFloat()

val FloatArray.floatArray: FloatArray get() = this

val Double.n: Num get() = toFloat()

val Float.n: Num get() = this

val Int.n: Num get() = toFloat()
