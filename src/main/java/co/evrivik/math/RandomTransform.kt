/*
 * A RandomTransform reshapes a uniform draw, and a RandomDistributionFactory builds one. The
 * uniform transform passes draws through; the polynomial one pulls them toward 0.5 or away from
 * it.
 */
package co.evrivik.math

/**
 * Maps a uniform draw in [0, 1] onto [0, 1] so that the results follow a distribution.
 */
fun interface RandomTransform {
    operator fun invoke(x: Float): Float
}

/**
 * Makes transforms of one distribution, centred at 0.5 or, given a centre, around that centre.
 */
interface RandomDistributionFactory {
    operator fun invoke(): RandomTransform
    operator fun invoke(centre: Float): RandomTransform
}

/** The uniform distribution: draws pass unchanged, with or without a centre. */
class RandomDistributionUniform : RandomDistributionFactory {
    override fun invoke() = RandomTransform { it }
    /**
     * The centre is ignored.
     */
    override fun invoke(centre: Float) = invoke()
}

/**
 * A polynomial distribution symmetric about 0.5: the density falls as (1 - d)^(kurtosis - 1) with
 * the distance d = |2y - 1| from the middle, so kurtosis 1 is uniform, larger values peak at 0.5
 * and values below 1 bow out to the ends.
 */
class RandomTransformPoly(val kurtosis: Float) : RandomTransform {
    /**
     * Maps x to u in -1..1, then bends the distance from the middle by a root of order kurtosis.
     * 0, 0.5 and 1 stay fixed; with kurtosis 2, x = 0.75 gives about 0.646.
     */
    override fun invoke(x: Float): Float {
        val u = 2 * x - 1
        return 0.5f + 0.5f * Math.signum(u) * (1 - Math.pow(1.0 - Math.abs(u), 1.0 / kurtosis).toFloat())
    }
}
