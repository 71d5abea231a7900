/*
 * A one-method smoothing interface: each returned stabilizer is the one to use for the following
 * value.
 */
package co.evrivik.math

/**
 * Smooths a series of values. Immutable: each call gives the stabilizer for the next value and the
 * smoothed value.
 */
interface Stabilizer<T> {
    fun stabilize(newValue: T): Pair<Stabilizer<T>, T>
}
