/*
 * Produces a value for any time by interpolating between key frames sorted by time, and loops the
 * animation for a set number of runs. frame finds the surrounding pair of frames by binary search.
 * It passes that pair, plus the neighbouring keys taken from previous and following, to the
 * interpolator.
 */
package co.evrivik.math

class ConfigurableAnimator<T>(
    keyFrames: Iterable<Animator.Key<T>>,
    private val numberOfRuns: Int,
    private val interpolator: (Float, T, T, Animator.Key<T>?, Animator.Key<T>?) -> T,
) : Animator<T> {
    private val keyFrames = keyFrames.sortedBy { it.time }
    private val previous = this.keyFrames.windowed(3) { it.previousOf }
    private val following = this.keyFrames.windowed(3) { it.followingOf }
    private val first = this.keyFrames.first()
    private val last = this.keyFrames.last()

    override fun frame(time: Float): T {
        // Fewer than two frames always return the first value; an empty list already fails in
        // first() at construction.
        return if (keyFrames.size < 2) first.value
        else if (time <= first.time) first.value
        else if (time > last.time) {
            // numberOfRuns below 1 loops forever; e.g. last.time 2, numberOfRuns 3: time 5
            // recurses with 5 % 2 = 1, while time 6 returns last.value.
            if (numberOfRuns < 1 || time < numberOfRuns * last.time) frame(time % last.time)
            else last.value
        } else {
            val i = keyFrames.binarySearchInterval { it.time - time <= 0f }
            val a = keyFrames[i]
            if (time < a.time) {
                val b = keyFrames[i - 1]
                val interpolation = (time - b.time) / (a.time - b.time)
                val previousKey = if (previous.isEmpty() || i <= 1) null else previous[i - 2]
                val followingKey = if (following.isEmpty() || i >= (keyFrames.lastIndex)) null else following[i - 1]
                interpolator(interpolation, b.value, a.value, previousKey, followingKey)
            } else {
                val b = keyFrames[i + 1]
                val interpolation = (time - a.time) / (b.time - a.time)
                val previousKey = if (previous.isEmpty() || i <= 0) null else previous[i - 1]
                val followingKey = if (following.isEmpty() || i >= (keyFrames.lastIndex - 1)) null else following[i]
                interpolator(interpolation, a.value, b.value, previousKey, followingKey)
            }

        }
    }

    /**
     * Always false when numberOfRuns is below 1.
     */
    override fun finished(time: Float): Boolean =
        numberOfRuns > 0 && time > numberOfRuns * last.time
}
