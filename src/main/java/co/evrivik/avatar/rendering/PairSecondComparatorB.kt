/*
 * Sorts (Renderable, Int) pairs by their integer in ascending order; non-Pair elements throw
 * ClassCastException.
 */
package co.evrivik.avatar.rendering

internal class PairSecondComparatorB<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ra = (a as Pair<Renderable, Int>).second
        val rb = (b as Pair<Renderable, Int>).second
        return compareValues(ra,rb)
    }
}
