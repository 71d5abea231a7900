/*
 * Scalar-on-the-left operators for any Vec, element-wise min and max, and flatten, which joins
 * float arrays end to end. JvmName fixes the JVM class name as VectorsKt.
 */
@file:JvmName("VectorsKt")

package co.evrivik.math

/**
 * Scalar times vector equals vector times scalar, so the operands are swapped.
 */
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Double  .times(rhs: T): T = rhs * this
/**
 * Divides the scalar by each element, so 6 / (2, 3) gives (3, 2).
 */
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Double    .div(rhs: T): T = rhs.invDiv(this)
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Double   .plus(rhs: T): T = rhs + this
/**
 * Computed as negated rhs plus the scalar, so 5 - (1, 2) gives (4, 3).
 */
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Double  .minus(rhs: T): T = -rhs + this

/**
 * The Float versions of the Double operators above, with the same rules.
 */
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Float   .times(rhs: T): T = rhs * this
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Float     .div(rhs: T): T = rhs.invDiv(this)
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Float    .plus(rhs: T): T = rhs + this
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Float   .minus(rhs: T): T = -rhs + this

/**
 * Int scalars are widened to Float; only times and minus are defined for them.
 */
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Int     .times(rhs: T): T = rhs * toFloat()
@Suppress("NOTHING_TO_INLINE") inline operator fun <T: Vec<T>> Int     .minus(rhs: T): T = -rhs + toFloat()

/**
 * Per component: min((1, 5), (3, 2)) is (1, 2), and max gives (3, 5).
 */
inline fun <T: Vec<T>> min(a: T, b: T): T = a.elementWise(b) { x, y -> Math.min(x, y) }

inline fun <T: Vec<T>> max(a: T, b: T): T = a.elementWise(b) { x, y -> Math.max(x, y) }

fun Array<FloatArray>.flatten(): FloatArray {
    // The output length is the total of all sizes. An empty receiver gives an empty array.
    val ret = FloatArray(this.sumBy { it.size })
    // Each array is copied right after the one before it: [[1, 2], [3]] gives [1, 2, 3].
    var offset = 0
    for (array in this) {
        array.copyInto(ret, offset)
        offset += array.size
    }
    return ret
}

/**
 * The same concatenation for a List.
 */
fun List<FloatArray>.flatten(): FloatArray {
    var offset = 0
    val ret = FloatArray(this.sumBy { it.size })
    for (array in this) {
        array.copyInto(ret, offset)
        offset += array.size
    }
    return ret
}
