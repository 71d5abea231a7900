/*
 * Interpolates between key frames sorted by time. frame clamps to the first or last value outside
 * their span, and otherwise blends the two keys around the time with weights shaped by transition.
 */
package co.evrivik.math

/** An animation made of key-frames of the same value type and between them it selects according
 all animated values with one time parameter. **/
class SimpleAnimator<T : Vec<T>>(
    keyFrames : Iterable<Animator.Key<T>>, val transition : (Float) -> Float = linearTransition)
: Animator<T> {

    /**
     * first() throws on an empty list, so at least one key frame is required.
     */
    private val keyFrames = keyFrames.sortedBy { it.time }
    private val first = this.keyFrames.first()
    private val last = this.keyFrames.last()

    override fun frame(time : Float) = when {
        time <= first.time -> first.value
        time >= last.time -> last.value
        else-> keyFrames.binarySearchInterval { it.time - time <= 0 }.let { i ->
            keyFrames[i].let { key ->
                when {
                    // With an identity transition, keys at 0 and 2 and time 0.5 give t = 0.75:
                    // 0.75 of the earlier value plus 0.25 of the later.
                    time < key.time -> keyFrames[i - 1].let { preKey ->
                        val t = transition((key.time - time) / (key.time - preKey.time))
                        preKey.value * t + key.value * (1 - t)
                    }
                    else -> keyFrames[i + 1].let { postKey ->
                        val t = transition((time - key.time) / (postKey.time - key.time))
                        postKey.value * t + key.value * (1 - t)
                    }}}}
    }

    override fun finished(time : Float) = time > last.time
}
