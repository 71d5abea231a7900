/*
 * Counts calls to tick and, once interval seconds have passed since the last report, hands the
 * count and elapsed time to the mapper and starts over.
 */
package co.evrivik.system

import co.evrivik.async.ReentrantLock

class Ticker(private val interval: Double) {
    private val lock = ReentrantLock()
    private var timer = Timer.start()
    private var count = 0

    fun <T> tick(value: T, mapper: Ticker.Mapper<T>): T {
        val (tick, elapsed) = lock {
            count++
            val tick = timer.tick()
            // Example: interval 1.0 and calls at 0.4, 0.8 and 1.1 s; the third call reports
            // tickCount 3 and elapsed 1.1, while earlier calls get -1, meaning not due.
            if (tick.elapsed >= interval) {
                val tickCount = count
                timer = tick
                count = 0
                tickCount to tick.elapsed
            } else -1 to 0.0
        }

        return if (tick < 0) value
        else mapper(value, tick, elapsed)
    }

    inline fun <T> tick(value: T, crossinline mapper: (T) -> T) =
        tick(value, object : Ticker.Mapper<T> { override fun invoke(value: T, tickCount: Int, elapsed: Double): T = mapper(value) } )

    fun interface Mapper<T> {
        operator fun invoke(value: T, tickCount: Int, elapsed: Double): T
    }
}
