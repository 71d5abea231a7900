package co.evrivik.avatar

/**
 * A named lookup that falls back to a default value.
 */
class InMemoryLibrary<T>(
    private val map: Map<String, T>,
    private val defaultValue: T,
) {
    /**
     * A null name, an unknown name or a null mapped value all yield defaultValue.
     */
    fun get(name: String?): T = name?.let(map::get) ?: defaultValue
}
