package co.evrivik.functional

import kotlin.reflect.KFunction

data class Tuple1<out T0>(val _0: T0) : Tuple {

    /**
     * The element order here defines the index order that tryAll relies on.
     */
    override fun toArray(): Array<Any?> = arrayOf(_0)
    override fun toList(): List<Any?> = listOf(_0)

    fun <R> applyTo(fn: (T0) -> R): R = fn(_0)

    // Assumes the referenced function takes exactly this tuple's elements as arguments.
    @Suppress("UNCHECKED_CAST")
    fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0) -> R)(_0)
}
