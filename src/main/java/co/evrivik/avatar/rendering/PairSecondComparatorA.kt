/*
 * Sorts (FrameBufferTarget, Int) pairs by their integer in ascending order; non-Pair elements
 * throw ClassCastException.
 */
package co.evrivik.avatar.rendering

internal class PairSecondComparatorA<T> : Comparator<T> {
    override fun compare(l: T, r: T): Int {
        val la = (l as Pair<FrameBufferTarget, Int>).second
        val ra = (r as Pair<FrameBufferTarget, Int>).second
        return compareValues(la, ra)
    }
}
