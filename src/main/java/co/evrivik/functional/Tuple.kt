/*
 * Tuple lets tuples of any arity be read as arrays or lists. The tuple overloads pick the class
 * from the argument count, so tuple(a, b) gives a Tuple2.
 */
package co.evrivik.functional

interface Tuple {
    fun toArray(): Array<Any?>
    fun toList(): List<Any?>
}

fun <T0> tuple(_0: T0) = Tuple1(_0)
fun <T0, T1> tuple(_0: T0, _1: T1) = Tuple2(_0, _1)
fun <T0, T1, T2> tuple(_0: T0, _1: T1, _2: T2) = Tuple3(_0, _1, _2)
fun <T0, T1, T2, T3> tuple(_0: T0, _1: T1, _2: T2, _3: T3) = Tuple4(_0, _1, _2, _3)
fun <T0, T1, T2, T3, T4> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4) = Tuple5(_0, _1, _2, _3, _4)
fun <T0, T1, T2, T3, T4, T5> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4, _5: T5) = Tuple6(_0, _1, _2, _3, _4, _5)
fun <T0, T1, T2, T3, T4, T5, T6> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4, _5: T5, _6: T6) = Tuple7(_0, _1, _2, _3, _4, _5, _6)
fun <T0, T1, T2, T3, T4, T5, T6, T7> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4, _5: T5, _6: T6, _7: T7) = Tuple8(_0, _1, _2, _3, _4, _5, _6, _7)

/** Both elements, or null when either is null. */
fun <T0 : Any, T1 : Any> all(t: Tuple2<T0?, T1?>): Tuple2<T0, T1>? {
    // Example: tuple(1, null) gives null, while tuple(1, 2) gives a Tuple2 whose element types are
    // non-nullable.
    val (a, b) = t
    return if (a != null && b != null) Tuple2(a, b) else null
}
