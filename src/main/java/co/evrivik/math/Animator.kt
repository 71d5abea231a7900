/*
 * Key pairs a time with a value, and frame and finished both take a time. previousOf and
 * followingOf read indices 0 and 2, so a window shorter than three keys throws.
 */
package co.evrivik.math

/**
 * A value that changes over time, given by key frames.
 */
interface Animator<T> {
    data class Key<T>(val time: Float, val value: T)

    fun frame(time: Float): T

    fun finished(time: Float): Boolean
}

/** The first key of a window of three keys. */
val <T> List<Animator.Key<T>>.previousOf: Animator.Key<T> get() = this[0]

/** The last key of a window of three keys. */
val <T> List<Animator.Key<T>>.followingOf: Animator.Key<T> get() = this[2]
