package co.evrivik.functional

import kotlin.reflect.KFunction

/**
 * As a data class, equality and hashCode compare both elements, in order.
 */
data class Tuple2<out T0, out T1>(val _0: T0, val _1: T1) : Tuple {

    override fun toArray(): Array<Any?> = arrayOf(_0, _1)
    override fun toList(): List<Any?> = listOf(_0, _1)

    fun <R> applyTo(fn: (T0, T1) -> R): R = fn(_0, _1)

    // Assumes the referenced function takes exactly this tuple's elements as arguments.
    @Suppress("UNCHECKED_CAST")
    fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0, T1) -> R)(_0, _1)
}
