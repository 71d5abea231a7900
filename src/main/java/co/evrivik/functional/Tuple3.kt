package co.evrivik.functional

import kotlin.reflect.KFunction

data class Tuple3<out T0, out T1, out T2>(val _0: T0, val _1: T1, val _2: T2) : Tuple {

    /**
     * arrayOf builds a new array on each call, so writing to it leaves the tuple unchanged.
     */
    override fun toArray(): Array<Any?> = arrayOf(_0, _1, _2)
    override fun toList(): List<Any?> = listOf(_0, _1, _2)

    fun <R> applyTo(fn: (T0, T1, T2) -> R): R = fn(_0, _1, _2)

    // Assumes the referenced function takes exactly this tuple's elements as arguments.
    @Suppress("UNCHECKED_CAST")
    fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0, T1, T2) -> R)(_0, _1, _2)
}
