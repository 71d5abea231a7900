package co.evrivik.system

/**
 * Calls back with the frames per second once every [interval] seconds of ticks.
 */
class FPS(interval: Double) {
    private val ticker = Ticker(interval)

    fun tick(fn: (Double) -> Unit) {
        ticker.tick(Unit) { _, tickCount, elapsed -> fn(tickCount / elapsed) }
    }
}
