/*
 * Turns a tuple of Try results into one Try holding a tuple of plain values, for arities one
 * through eight. Each overload flattens the tuple with toList, hands that list to Try.all, and
 * matches the outcome: on Try.Value it rebuilds a tuple of the same arity by position, and on
 * Try.Error it returns that error re-typed.
 */
package co.evrivik.functional

/**
 * The Error cast is unchecked, and generic types are erased at runtime, so no conversion happens
 * there.
 */
@Suppress("UNCHECKED_CAST")
fun <T0> Tuple1<out Try<T0>>.tryAll(): Try<Tuple1<T0>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple1(all.value[0] as T0))
    is Try.Error -> all as Try<Tuple1<T0>>
}

/**
 * If Try.all yields the value list [1, "a"], indexes 0 and 1 become Tuple2(1, "a").
 */
@Suppress("UNCHECKED_CAST")
fun <T0, T1> Tuple2<out Try<T0>, out Try<T1>>.tryAll(): Try<Tuple2<T0, T1>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple2(all.value[0] as T0, all.value[1] as T1))
    is Try.Error -> all as Try<Tuple2<T0, T1>>
}

/**
 * Index i maps to element _i because toList lists _0, _1, _2 in that order.
 */
@Suppress("UNCHECKED_CAST")
fun <T0, T1, T2> Tuple3<out Try<T0>, out Try<T1>, out Try<T2>>.tryAll(): Try<Tuple3<T0, T1, T2>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple3(all.value[0] as T0, all.value[1] as T1, all.value[2] as T2))
    is Try.Error -> all as Try<Tuple3<T0, T1, T2>>
}

/**
 * Casts to T0 through T3 are unchecked, so a wrong element type fails only where the value is
 * later used.
 */
@Suppress("UNCHECKED_CAST")
fun <T0, T1, T2, T3> Tuple4<out Try<T0>, out Try<T1>, out Try<T2>, out Try<T3>>.tryAll(): Try<Tuple4<T0, T1, T2, T3>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple4(all.value[0] as T0, all.value[1] as T1, all.value[2] as T2, all.value[3] as T3))
    is Try.Error -> all as Try<Tuple4<T0, T1, T2, T3>>
}

/**
 * Five indexes are read, so the value list from Try.all must hold at least five entries.
 */
@Suppress("UNCHECKED_CAST")
fun <T0, T1, T2, T3, T4> Tuple5<out Try<T0>, out Try<T1>, out Try<T2>, out Try<T3>, out Try<T4>>.tryAll(): Try<Tuple5<T0, T1, T2, T3, T4>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple5(all.value[0] as T0, all.value[1] as T1, all.value[2] as T2, all.value[3] as T3, all.value[4] as T4))
    is Try.Error -> all as Try<Tuple5<T0, T1, T2, T3, T4>>
}

/**
 * Same positional rebuild as the smaller overloads, over indexes 0 through 5.
 */
@Suppress("UNCHECKED_CAST")
fun <T0, T1, T2, T3, T4, T5> Tuple6<out Try<T0>, out Try<T1>, out Try<T2>, out Try<T3>, out Try<T4>, out Try<T5>>.tryAll(): Try<Tuple6<T0, T1, T2, T3, T4, T5>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple6(all.value[0] as T0, all.value[1] as T1, all.value[2] as T2, all.value[3] as T3, all.value[4] as T4, all.value[5] as T5))
    is Try.Error -> all as Try<Tuple6<T0, T1, T2, T3, T4, T5>>
}

/**
 * Only the Value branch reads the individual entries.
 */
@Suppress("UNCHECKED_CAST")
fun <T0, T1, T2, T3, T4, T5, T6> Tuple7<out Try<T0>, out Try<T1>, out Try<T2>, out Try<T3>, out Try<T4>, out Try<T5>, out Try<T6>>.tryAll(): Try<Tuple7<T0, T1, T2, T3, T4, T5, T6>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple7(all.value[0] as T0, all.value[1] as T1, all.value[2] as T2, all.value[3] as T3, all.value[4] as T4, all.value[5] as T5, all.value[6] as T6))
    is Try.Error -> all as Try<Tuple7<T0, T1, T2, T3, T4, T5, T6>>
}

/**
 * Eight is the largest arity these overloads handle.
 */
@Suppress("UNCHECKED_CAST")
fun <T0, T1, T2, T3, T4, T5, T6, T7> Tuple8<out Try<T0>, out Try<T1>, out Try<T2>, out Try<T3>, out Try<T4>, out Try<T5>, out Try<T6>, out Try<T7>>.tryAll(): Try<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> = when (val all = Try.all(toList() as List<Try<Any>>)) {
    is Try.Value -> Try.Value(Tuple8(all.value[0] as T0, all.value[1] as T1, all.value[2] as T2, all.value[3] as T3, all.value[4] as T4, all.value[5] as T5, all.value[6] as T6, all.value[7] as T7))
    is Try.Error -> all as Try<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>>
}
