package co.evrivik.renderer.effects

import kotlin.random.Random

/**
 * A float value that varies randomly around a base value.
 *
 * The [variation] is the full width of the range of values [variate] can return, centred
 * on the base value. For example: given a [base][baseValue] of `5.0` a [variation] value
 * of `2f` will cause a range of `[4.0, 6.0)`.
 *
 * @property baseValue The base value for variations so that the minimum value for every
 *  result of [variate] is `baseValue - variation / 2` and the maximum is `baseValue + variation / 2`.
 * @property variation The width of the range of values around the base value.
 */
class FloatVariation(
    private val baseValue: Float,
    private val variation: Float,
) {
    fun variate(): Float {
        // nextFloat is in [0, 1), so with base 5, variation 2 and a draw of 0.25 the result is 5 +
        // 0.5 - 1 = 4.5.
        return baseValue + (Random.nextFloat() * variation) - (variation / 2)
    }

    /**
     * A negative variation makes minVal larger than maxVal.
     */
    fun minVal(): Float {
        return baseValue - (variation / 2)
    }

    fun maxVal(): Float {
        return baseValue + (variation / 2)
    }
}
