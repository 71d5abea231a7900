/*
 * Typed overloads of Observable.all for one to eight observables, added to Observable's companion.
 * Each overload packs its arguments into a list in parameter order and hands that list and the
 * queue to the list-based Observable.all. It then maps the resulting list, on the same
 * dispatchQueue, into a TupleN whose i-th slot is element i cast back to Ti. Callers get typed
 * tuples instead of an untyped list they must index and cast themselves.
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
 * Wraps the single result in a Tuple1 rather than returning it bare, so this form has the same
 * tuple shape as the wider overloads.
 */
fun <T0 : Any> Observable.Companion.all(dispatchQueue: DispatchQueue, _0: Observable<T0>): Observable<Tuple1<T0>> =
    Observable.all(dispatchQueue, listOf(_0)).map(dispatchQueue) { tuple(it[0]) }

/**
 * These casts are unchecked under erasure. They hold only while the list-based all keeps its
 * results in input order, with index 0 from _0 and index 1 from _1. Reordering the listOf
 * arguments without reordering the indexes would put a value under the wrong type, with no error
 * until the value is used.
 */
fun <T0 : Any, T1 : Any> Observable.Companion.all(
    dispatchQueue: DispatchQueue, _0: Observable<T0>, _1: Observable<T1>
): Observable<Tuple2<T0, T1>> =
    Observable.all(dispatchQueue, listOf(_0, _1)).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1) }

fun <T0 : Any, T1 : Any, T2 : Any> Observable.Companion.all(
    dispatchQueue: DispatchQueue,
    _0: Observable<T0>,
    _1: Observable<T1>,
    _2: Observable<T2>
): Observable<Tuple3<T0, T1, T2>> =
    Observable.all(dispatchQueue, listOf(_0, _1, _2)).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2) }

fun <T0 : Any, T1 : Any, T2 : Any, T3 : Any> Observable.Companion.all(
    dispatchQueue: DispatchQueue,
    _0: Observable<T0>,
    _1: Observable<T1>,
    _2: Observable<T2>,
    _3: Observable<T3>
): Observable<Tuple4<T0, T1, T2, T3>> =
    Observable.all(dispatchQueue, listOf(_0, _1, _2, _3)).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3) }

fun <T0 : Any, T1 : Any, T2 : Any, T3 : Any, T4 : Any> Observable.Companion.all(
    dispatchQueue: DispatchQueue,
    _0: Observable<T0>,
    _1: Observable<T1>,
    _2: Observable<T2>,
    _3: Observable<T3>,
    _4: Observable<T4>
): Observable<Tuple5<T0, T1, T2, T3, T4>> =
    Observable.all(dispatchQueue, listOf(_0, _1, _2, _3, _4)).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4) }

fun <T0 : Any, T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any> Observable.Companion.all(
    dispatchQueue: DispatchQueue,
    _0: Observable<T0>,
    _1: Observable<T1>,
    _2: Observable<T2>,
    _3: Observable<T3>,
    _4: Observable<T4>,
    _5: Observable<T5>
): Observable<Tuple6<T0, T1, T2, T3, T4, T5>> =
    Observable.all(dispatchQueue, listOf(_0, _1, _2, _3, _4, _5)).map(dispatchQueue) {
        tuple(
            it[0] as T0,
            it[1] as T1,
            it[2] as T2,
            it[3] as T3,
            it[4] as T4,
            it[5] as T5
        )
    }

/**
 * At seven inputs the listOf arguments and the indexes read in the map, 0 to 6, must stay in step,
 * and each index must pair with the matching type parameter.
 */
fun <T0 : Any, T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any, T6 : Any> Observable.Companion.all(
    dispatchQueue: DispatchQueue,
    _0: Observable<T0>,
    _1: Observable<T1>,
    _2: Observable<T2>,
    _3: Observable<T3>,
    _4: Observable<T4>,
    _5: Observable<T5>,
    _6: Observable<T6>
): Observable<Tuple7<T0, T1, T2, T3, T4, T5, T6>> =
    Observable.all(
        dispatchQueue, listOf(
            _0,
            _1,
            _2,
            _3,
            _4,
            _5,
            _6
        )
    ).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6) }

/**
 * Eight is the largest arity here. For more inputs, call the list-based Observable.all directly
 * and cast each element by position.
 */
fun <T0 : Any, T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any, T6 : Any, T7 : Any> Observable.Companion.all(
    dispatchQueue: DispatchQueue,
    _0: Observable<T0>,
    _1: Observable<T1>,
    _2: Observable<T2>,
    _3: Observable<T3>,
    _4: Observable<T4>,
    _5: Observable<T5>,
    _6: Observable<T6>,
    _7: Observable<T7>
): Observable<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> =
    Observable.all(
        dispatchQueue, listOf(
            _0,
            _1,
            _2,
            _3,
            _4,
            _5,
            _6,
            _7
        )
    ).map(dispatchQueue) { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6, it[7] as T7) }
