/*
 * Draws below rareShare are spread uniformly over 0..1, and the rest are rescaled to 0..1 and
 * handed to otherDistribution.
 */
package co.evrivik.math

internal class RandomTransformWithRare(
    val rareShare : Float,
    val otherDistribution : RandomTransform)
: RandomTransform {
    override fun invoke(x : Float) = when {
        rareShare > 0 && x < rareShare -> x / rareShare
        else -> otherDistribution((x - rareShare) / (1 - rareShare))
    }
}
