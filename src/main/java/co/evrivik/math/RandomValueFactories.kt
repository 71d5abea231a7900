/*
 * Companion extensions that build a generator from the parameters given. normalized yields
 * Normalized or NormalizedAsymmetric, zeroed yields an Interval over -1..1, interval yields one
 * over the given bounds, and create picks among these by which arguments are null. Without
 * kurtosis the distribution is RandomDistributionUniform; with it, RandomDistributionPoly receives
 * kurtosis and rareShare, plus modeIsMedian when a mode is given.
 */
package co.evrivik.math

// Random value tools

fun RandomValue.Companion.normalized(seed : Long? = null) =
    RandomValue.Normalized(
        RandomDistributionUniform(), seed)

fun RandomValue.Companion.normalized(kurtosis : Float, rareShare : Float = 0.1f, seed : Long? = null) =
    RandomValue.Normalized(
        RandomDistributionPoly(kurtosis, rareShare), seed)

/**
 * mode goes to the factory unchanged as the centre, so it is read on the 0..1 scale.
 */
fun RandomValue.Companion.normalized(mode : Float, kurtosis : Float, rareShare : Float = 0.1f, modeIsMedian : Boolean = false, seed : Long? = null) =
    RandomValue.NormalizedAsymmetric(
        mode,
        RandomDistributionPoly(kurtosis, rareShare, modeIsMedian), seed)

fun RandomValue.Companion.zeroed(seed : Long? = null) =
    RandomValue.Interval.Symmetric(-1f, 1f,
        RandomDistributionUniform(), seed)

fun RandomValue.Companion.zeroed(kurtosis : Float, rareShare : Float = 0.1f, seed : Long? = null) =
    RandomValue.Interval.Symmetric(-1f, 1f,
        RandomDistributionPoly(kurtosis, rareShare), seed)

/**
 * Here mode is in -1..1 units and Interval.Asymmetric rescales it, so mode 0 reaches the factory
 * as 0.5.
 */
fun RandomValue.Companion.zeroed(mode : Float, kurtosis : Float, rareShare : Float = 0.1f, modeIsMedian : Boolean = false, seed : Long? = null) =
    RandomValue.Interval.Asymmetric(-1f, 1f, mode,
        RandomDistributionPoly(kurtosis, rareShare, modeIsMedian), seed)

fun RandomValue.Companion.interval(lowerBound : Float, upperBound : Float, seed : Long? = null) =
    RandomValue.Interval.Symmetric(lowerBound, upperBound,
        RandomDistributionUniform(), seed)

fun RandomValue.Companion.interval(lowerBound : Float, upperBound : Float, kurtosis : Float, rareShare : Float = 0.1f, seed : Long? = null) =
    RandomValue.Interval.Symmetric(lowerBound, upperBound,
        RandomDistributionPoly(kurtosis, rareShare), seed)

fun RandomValue.Companion.interval(lowerBound : Float, upperBound : Float, mode : Float, kurtosis : Float, rareShare : Float = 0.1f, modeIsMedian : Boolean = false, seed : Long? = null) =
    RandomValue.Interval.Asymmetric(lowerBound, upperBound, mode,
        RandomDistributionPoly(kurtosis, rareShare, modeIsMedian), seed)

fun RandomValue.Companion.create(lowerBound : Float? = null, upperBound : Float? = null, mode : Float? = null, kurtosis : Float? = null, rareShare : Float = 0.1f, modeIsMedian : Boolean = false, seed : Long? = null) =
    when {
        // Both bounds must be non-null to get an interval; with only one bound given, create
        // ignores it and returns a normalized generator.
        lowerBound != null && upperBound != null -> when {
            // When kurtosis is null, mode and modeIsMedian are ignored and the result is uniform.
            kurtosis != null -> when {
                mode != null -> interval(lowerBound, upperBound, mode, kurtosis, rareShare, modeIsMedian, seed)
                else -> interval(lowerBound, upperBound, kurtosis, rareShare, seed)
            }
            else -> interval(lowerBound, upperBound, seed)
        }
        else -> when {
            kurtosis != null -> when {
                mode != null -> normalized(mode, kurtosis, rareShare, modeIsMedian, seed)
                else -> normalized(kurtosis, rareShare, seed)
            }
            else -> normalized(seed)
        }
    }
