package co.evrivik.math

/**
 * Produces a random transform based on a polynomial distribution. If a centre is supplied, the
 * distribution is made asymmetric around it, with its mode or, when [modeIsMedian] is set, its
 * median at the centre.
 *
 * Kurtosis is a measure of how fat or thin the tails of the distribution are.
 *  Values of kurtosis close to 1 will have a bowed shape, which looks like as long line with the
 *  middle cut out.
 *  Larger values of kurtosis look increasingly normal, with fatter tails and a single peak.
 *
 *  Setting rareShare > 0 makes this distribution prone to generating wider variations proportional to
 *  the value of [rareShare]
 */
class RandomDistributionPoly(
    val kurtosis: Float,
    val rareShare: Float = 0.1f,
    val modeIsMedian: Boolean = false
) : RandomDistributionFactory {

    /**
     * A rareShare at or below 0.0001 counts as zero, and the transform is returned without the
     * rare wrapper.
     */
    private fun RandomTransform.withRare() = when {
        rareShare > 0.0001f -> RandomTransformWithRare(rareShare, this)
        else -> this
    }

    override fun invoke() = RandomTransformPoly(kurtosis).withRare()
    /**
     * The centre becomes the median when `modeIsMedian` is set, and the mode otherwise. Both cases
     * use the same polynomial transform.
     */
    override fun invoke(centre: Float) : RandomTransform = if (modeIsMedian)
        RandomTransformAsymmetric.Median(centre, RandomTransformPoly(kurtosis)).withRare() else
        RandomTransformAsymmetric.Mode(centre, RandomTransformPoly(kurtosis)).withRare()
}
