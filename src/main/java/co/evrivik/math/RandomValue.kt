/*
 * Produces random Floats by passing each draw from a seeded or default Random through a
 * RandomTransform that the RandomDistributionFactory builds once, at construction. The Interval
 * subclasses then scale that result into lowerBound..upperBound. The asymmetric variants give the
 * factory a centre as a fraction of the unit range.
 */
package co.evrivik.math

import kotlin.random.Random

/**
 *  Random value generator
 *  Support custom range, modal and kurtosis
 */
sealed class RandomValue(
    val distribution: RandomDistributionFactory,
    seed: Long?,
    private val randomTransform: RandomTransform) {
    /**
     * A non-null seed gives this instance its own Random, so the sequence repeats for that seed,
     * while null uses the shared default Random.
     */
    private val random = when {
        seed != null -> Random(seed)
        else -> Random
    }

    open operator fun invoke() =
        randomTransform(random.nextNum())

    class Normalized(
        distribution: RandomDistributionFactory,
        seed : Long? = null)
        : RandomValue(distribution, seed, distribution.invoke())

    class NormalizedAsymmetric(
        val centre : Float,
        distribution: RandomDistributionFactory,
        seed : Long? = null)
        : RandomValue(distribution, seed, distribution(centre))

    sealed class Interval private constructor(
        val lowerBound: Float, val upperBound: Float,
        distribution: RandomDistributionFactory, seed: Long?, randomTransform: RandomTransform)
        : RandomValue(distribution, seed, randomTransform) {

        private val range = upperBound - lowerBound

        // With bounds -1 and 1, a base value of 0.25 gives -1 + 0.25 * 2 = -0.5.
        override operator fun invoke() =
            lowerBound + super.invoke() * range

        class Symmetric(
            lowerBound: Float, upperBound: Float,
            distribution: RandomDistributionFactory, seed: Long? = null)
            : Interval(lowerBound, upperBound, distribution, seed, distribution.invoke())

        // The centre reaches the factory as its position between the bounds, e.g. centre 0.5 in
        // -1..1 becomes (0.5 + 1) / 2 = 0.75.
        class Asymmetric(
            lowerBound: Float, upperBound: Float, val centre: Float,
            distribution: RandomDistributionFactory, seed: Long? = null)
            : Interval(lowerBound, upperBound, distribution,
                seed, distribution((centre - lowerBound) / (upperBound - lowerBound)))
    }

    companion object
}
