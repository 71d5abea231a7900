/*
 * Moves a transform's midpoint output to mode: Median maps results below 0.5 linearly onto 0..mode
 * and the rest onto mode..1, so with mode 0.2 an output of 0.25 becomes 0.1.
 */
package co.evrivik.math

internal abstract class RandomTransformAsymmetric private constructor(
    val mode : Float,
    val otherDistribution : RandomTransform)
: RandomTransform {
    open class Median(mode : Float, otherDistribution : RandomTransform)
    : RandomTransformAsymmetric(mode, otherDistribution) {
        override fun invoke(x : Float) =
            otherDistribution(x).let { otherX ->
                if (otherX >= 0.5f) 1 - (1 - otherX) * 2 * (1 - mode)
                else otherX * 2 * mode }
    }
    internal class Mode(mode : Float, otherDistribution : RandomTransform)
    : Median(mode, otherDistribution) {
        /**
         * x is stretched first so that an input equal to mode reaches super as 0.5.
         */
        override fun invoke(x : Float) =
            if (x > mode) super.invoke(1 - (1 - x) / 2 / (1 - mode))
            else super.invoke(x / 2 / mode)
    }
}
