/*
 * Six-value data class; toArray and toList return the values in order _0 through _5.
 */
package co.evrivik.functional

data class Tuple6<out T0, out T1, out T2, out T3, out T4, out T5>(val _0: T0, val _1: T1, val _2: T2, val _3: T3, val _4: T4, val _5: T5) : Tuple {

    override fun toArray(): Array<Any?> = arrayOf(_0, _1, _2, _3, _4, _5)
    override fun toList(): List<Any?> = listOf(_0, _1, _2, _3, _4, _5)
}
