/*
 * Keeps recent entries strongly in a LinkedMapCache and moves whatever that tier pushes out into a
 * WeakCache; reads that hit the weak tier promote the value back through push.
 */
package co.evrivik.system

class StrongWeakCache<K, T : Any> constructor (
    strongCapacity: Int,
    weakCapacity : Int ) : Cache<K, T> {

    private val strongCache = LinkedMapCache<K, T>(strongCapacity)
    private val weakCache = WeakCache<K, T>(weakCapacity)

    override fun pop(key: K): T? =
        strongCache.pop(key) ?: weakCache.pop(key)

    override fun push(key: K, value: T): PartialKeyVal<K, T>? =
        strongCache.push(key, value).also { weakCache.pop(key) }?.let {
            it.second?.let { value -> weakCache.push(it.first, value) } }

    override fun get(key: K, default: () -> T): T = get(key, default) {}

    override fun get(key: K, default: () -> T, removedConsumer: (PartialKeyVal<K, T>) -> Unit): T =
        strongCache.get(key) ?: weakCache.pop(key)?.let {
            push(key, it)?.let(removedConsumer)
            it
        } ?: default().also { push(key, it)?.let(removedConsumer) }

    override fun get(key: K): T? =
        strongCache.get(key) ?: weakCache.pop(key)?.also { push(key, it) }

    override fun getSize() = strongCache.getSize() + weakCache.getSize()
}
