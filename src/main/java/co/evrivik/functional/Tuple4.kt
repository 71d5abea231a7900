package co.evrivik.functional

import kotlin.reflect.KFunction

data class Tuple4<out T0, out T1, out T2, out T3>(val _0: T0, val _1: T1, val _2: T2, val _3: T3) : Tuple {

    override fun toArray(): Array<Any?> = arrayOf(_0, _1, _2, _3)
    override fun toList(): List<Any?> = listOf(_0, _1, _2, _3)

    /**
     * Elements are passed by position, so fn's parameters must be in _0 through _3 order.
     */
    fun <R> applyTo(fn: (T0, T1, T2, T3) -> R): R = fn(_0, _1, _2, _3)

    // Assumes the referenced function takes exactly this tuple's elements as arguments.
    @Suppress("UNCHECKED_CAST")
    fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0, T1, T2, T3) -> R)(_0, _1, _2, _3)
}
