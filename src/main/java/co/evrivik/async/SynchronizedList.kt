/*
 * Wraps an ArrayList so every read and write runs inside lock on one ReentrantLock. toList hands
 * back a copy taken under that lock, which callers can then use without holding it.
 */
package co.evrivik.async

class SynchronizedList<T> {

    private val array = ArrayList<T>()
    private val lock = ReentrantLock()

    fun add(item: T): Unit = lock { array.add(item) }

    fun clear() = lock { array.clear() }

    fun removeAll(predicate: (T) -> Boolean): Unit =
        lock { array.removeAll(predicate) }

    fun get(index: Int) = lock { array[index] }

    fun forEach(cb: (T) -> Unit) = lock {
        for (c in array) {
            cb(c)
        }
    }

    fun toList(): List<T> = lock { ArrayList(array) }

    fun getSize(): Int = lock { array.size }

}
