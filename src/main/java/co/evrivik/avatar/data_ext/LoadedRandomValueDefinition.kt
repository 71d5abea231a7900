/*
 * Converts a RandomValueDefinition by passing its bounds and shape fields to RandomValue.create.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.RandomValueDefinition
import co.evrivik.math.RandomValue
import co.evrivik.math.create

fun RandomValueDefinition.convert() = RandomValue.create(
    lowerBound, upperBound,
    mode = mode,
    kurtosis = kurtosis,
    rareShare = rareShare,
    modeIsMedian = modeIsMedian
)
