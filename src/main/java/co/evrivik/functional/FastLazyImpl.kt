package co.evrivik.functional

/**
 * [Lazy] without synchronization, so the initializer may run more than once when the value is
 * read from several threads at the same time.
 * A null result is not cached, so the initializer runs again on the next read.
 */
class FastLazyImpl<out T>(private val initializer: () -> T) : Lazy<T> {

    private var _value: T? = null

    override val value: T
        get() {
            // Read the field once into a local so the value returned is the one just checked or
            // produced, even if another thread writes the field meanwhile.
            var v0 = _value
            if (v0 == null) {
                v0 = initializer()
                _value = v0
            }
            @Suppress("UNCHECKED_CAST")
            return v0 as T
        }

    /**
     * Null means not computed yet, so an initializer that returns null never counts as
     * initialized.
     */
    override fun isInitialized() = _value != null

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
