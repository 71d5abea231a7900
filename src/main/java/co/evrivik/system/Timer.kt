package co.evrivik.system

// start is in milliseconds, elapsed in seconds

class Timer private constructor(private val start: Long, val elapsed: Double) {

    companion object {
        fun start() =
            Timer(getTimeMillis(), 0.0)
    }

    /**
     * Returns a new timer. For example, 1500 ms after start its elapsed is 1.5.
     */
    fun tick() =
        getTimeMillis().let {
            Timer(it, (it - start) / 1000.0)
        }
}
