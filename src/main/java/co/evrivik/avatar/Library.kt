package co.evrivik.avatar

/**
 * A data structure with named lookup.
 */
interface Library<T> {
    /**
     * Unlike InMemoryLibrary.get, this takes a non-null name.
     */
    fun get(name: String): T
}
