/*
 * Combines one to eight futures of possibly different types into a single future of a tuple whose
 * arity matches the argument count. Each overload puts its futures into a list, joins them with
 * Future.all, and then maps the joined list to a tuple. Index n of that list is read as parameter
 * _n, so elements follow argument order rather than completion order. The Future.Companion
 * overloads run both the join and the mapping on a caller-given DispatchQueue. The FutureClient
 * overloads call the queue-less Future.all and map.
 */
package co.evrivik.async

import co.evrivik.functional.Tuple1
import co.evrivik.functional.Tuple2
import co.evrivik.functional.Tuple3
import co.evrivik.functional.Tuple4
import co.evrivik.functional.Tuple5
import co.evrivik.functional.Tuple6
import co.evrivik.functional.Tuple7
import co.evrivik.functional.Tuple8
import co.evrivik.functional.tuple

/**
 * The same dispatchQueue goes to both Future.all and map, so the tuple-building step is also
 * scheduled on that queue; with _0 yielding 5 and _1 yielding "a", the joined list is [5, "a"] and
 * the result is tuple(5, "a").
 */
fun <T0, T1> Future.Companion.all(dispatchQueue: DispatchQueue, _0: Future<out T0>, _1: Future<out T1>): Future<Tuple2<T0, T1>> =
    Future.all(dispatchQueue, listOf(_0, _1)).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1) }

fun <T0, T1, T2> Future.Companion.all(dispatchQueue: DispatchQueue, _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>): Future<Tuple3<T0, T1, T2>> =
    Future.all(dispatchQueue, listOf(_0, _1, _2)).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2) }

fun <T0, T1, T2, T3> Future.Companion.all(dispatchQueue: DispatchQueue, _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>): Future<Tuple4<T0, T1, T2, T3>> =
    Future.all(dispatchQueue, listOf(_0, _1, _2, _3)).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3) }

/**
 * The wider overloads differ only in list length and tuple size, so adding or reordering
 * parameters means changing the listOf call and the index casts together, keeping index n paired
 * with _n.
 */
fun <T0, T1, T2, T3, T4> Future.Companion.all(
    dispatchQueue: DispatchQueue, _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>
): Future<Tuple5<T0, T1, T2, T3, T4>> =
    Future.all(dispatchQueue, listOf(_0, _1, _2, _3, _4))
        .map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4) }

fun <T0, T1, T2, T3, T4, T5> Future.Companion.all(
    dispatchQueue: DispatchQueue, _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>, _5: Future<out T5>
): Future<Tuple6<T0, T1, T2, T3, T4, T5>> =
    Future.all(dispatchQueue, listOf(_0, _1, _2, _3, _4, _5))
        .map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5) }

fun <T0, T1, T2, T3, T4, T5, T6> Future.Companion.all(
    dispatchQueue: DispatchQueue, _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>, _5: Future<out T5>,
    _6: Future<out T6>
): Future<Tuple7<T0, T1, T2, T3, T4, T5, T6>> =
    Future.all(dispatchQueue, listOf(_0, _1, _2, _3, _4, _5, _6))
        .map(dispatchQueue) {
            // The casts to T0 through T6 are unchecked because type parameters are erased, so a
            // mismatched index would not fail here but where a tuple element is later used as its
            // declared type.
            tuple(
                it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6
            )
        }

fun <T0, T1, T2, T3, T4, T5, T6, T7> Future.Companion.all(
    dispatchQueue: DispatchQueue, _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>, _5: Future<out T5>,
    _6: Future<out T6>, _7: Future<out T7>
): Future<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> =
    Future.all(dispatchQueue, listOf(_0, _1, _2, _3, _4, _5, _6, _7))
        .map(dispatchQueue) {
            tuple(
                it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6, it[7] as T7
            )
        }

/**
 * These variants take no queue and use the queue-less Future.all and map, so where the join and
 * the mapping run is decided by those overloads, not by this code.
 */
fun <T0, T1> FutureClient.allFutures(_0: Future<out T0>, _1: Future<out T1>): Future<Tuple2<T0, T1>> =
    Future.all(listOf(_0, _1)).map { tuple(it[0] as T0, it[1] as T1) }

fun <T0, T1, T2> FutureClient.allFutures(_0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>): Future<Tuple3<T0, T1, T2>> =
    Future.all(listOf(_0, _1, _2)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2) }

fun <T0, T1, T2, T3> FutureClient.allFutures(_0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>): Future<Tuple4<T0, T1, T2, T3>> =
    Future.all(listOf(_0, _1, _2, _3)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3) }

fun <T0, T1, T2, T3, T4> FutureClient.allFutures(
    _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>
): Future<Tuple5<T0, T1, T2, T3, T4>> =
    Future.all(listOf(_0, _1, _2, _3, _4))
        .map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4) }

fun <T0, T1, T2, T3, T4, T5> FutureClient.allFutures(
    _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>, _5: Future<out T5>
): Future<Tuple6<T0, T1, T2, T3, T4, T5>> =
    Future.all(listOf(_0, _1, _2, _3, _4, _5))
        .map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5) }

fun <T0, T1, T2, T3, T4, T5, T6> FutureClient.allFutures(
    _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>, _5: Future<out T5>, _6: Future<out T6>
): Future<Tuple7<T0, T1, T2, T3, T4, T5, T6>> =
    Future.all(listOf(_0, _1, _2, _3, _4, _5, _6))
        .map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6) }

fun <T0, T1, T2, T3, T4, T5, T6, T7> FutureClient.allFutures(
    _0: Future<out T0>, _1: Future<out T1>, _2: Future<out T2>, _3: Future<out T3>, _4: Future<out T4>, _5: Future<out T5>, _6: Future<out T6>, _7: Future<out T7>
): Future<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> =
    Future.all(listOf(_0, _1, _2, _3, _4, _5, _6, _7))
        .map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6, it[7] as T7) }

/**
 * The single-future form still goes through the list join and wraps the lone value in a Tuple1,
 * giving the same result shape as the wider overloads.
 */
fun <T0> Future.Companion.all(dispatchQueue: DispatchQueue, _0: Future<out T0>): Future<Tuple1<T0>> =
    Future.all(dispatchQueue, listOf(_0)).map(dispatchQueue) { tuple(it[0] as T0) }

/**
 * Queue-less counterpart of the Tuple1 overload above: it reads element 0 of the joined list and
 * casts it to T0, unchecked as in the other overloads.
 */
fun <T0> FutureClient.allFutures(_0: Future<out T0>): Future<Tuple1<T0>> = Future.all(listOf(_0)).map { tuple(it[0] as T0) }
