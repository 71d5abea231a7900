/*
 * Halves the range, raising start where the predicate holds and lowering end elsewhere, until they
 * are adjacent, then returns start; e.g. size 5, true on 0..2, gives 2.
 */
package co.evrivik.math

fun <T> List<T>.binarySearchInterval(
    fromIndex: Int = 0,
    toIndex: Int = size,
    comparison: (T) -> Boolean
): Int {
    var start = fromIndex.coerceAtLeast(0)
    var end = toIndex.coerceAtMost(size) - 1

    while (end - start > 1) {
        val median = (start + end) ushr 1
        if (comparison(this[median])) {
            start = median
        } else {
            end = median
        }
    }

    return start
}
