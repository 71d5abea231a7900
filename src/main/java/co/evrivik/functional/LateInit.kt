package co.evrivik.functional

/**
 * The private constructor and private set mean create is the only place a value is ever assigned,
 * exactly once.
 */
class LateInit<T> private constructor () {
    companion object {
        /**
         * If you need a reference to a object that is only available after you created it.
         * `dependencyProducer` is called with a lateValue parameter and returns the (later)
         * ready object. Immediately after `dependencyProducer` is done producing, [lateInitializer]
         * is executed and populates lateValue by returning the now available object.
         */
        fun <T, U> create(dependencyProducer: (lateValue: LateInit<T>) -> U, lateInitializer: (fastObj: U) -> T): U {
            val lateRef = LateInit<T>()
            val result = dependencyProducer(lateRef)
            // This runs only after dependencyProducer returns, so calling get inside
            // dependencyProducer throws; keep the reference and read it later.
            lateRef.set(lateInitializer(result))
            return result
        }
    }
    private var value: T? = null
    /**
     * Throws until lateInitializer has returned inside create.
     */
    fun get(): T = value ?: error("LateInit value used before initialized")
    private fun set(value: T) {
        this.value = value
    }
}
