/*
 * Builds a tree of float expressions and evaluates it against a map of named variables. Each
 * subclass works out its raw result from its operands, then passes that result through finish,
 * which scales it, adds the bias and clamps it to the optional bounds. Evaluation recurses from
 * the root down to the Value and Variable leaves.
 */
package co.evrivik.math

import kotlin.math.abs
import kotlin.math.pow

abstract class ComputeExpression(
    private val scale: Float,
    private val bias: Float,
    private val min: Float?,
    private val max: Float?,
) {
    /**
     * Scaling and bias come before clamping, and min is checked before max, so max wins when min
     * exceeds max; e.g. x=3, scale=2, bias=1, max=5 gives 7, clamped to 5.
     */
    protected fun finish(x: Float): Float =
        (x * scale + bias).let { if (min != null && it < min) min else it }
            .let { if (max != null && it > max) max else it }

    abstract fun evaluate(variables: Map<String, Float>): Float

    class Value(value: Float, scale: Float, bias: Float, min: Float?, max: Float?) :
        ComputeExpression(scale, bias, min, max) {
        /**
         * The constant is finished once at construction, so evaluate ignores variables.
         */
        private val result = finish(value)

        override fun evaluate(variables: Map<String, Float>): Float = result
    }

    class Variable(
        private val name: String,
        private val default: () -> Float,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {

        /**
         * Falls back to default() only when the name is absent from the map, and default() is
         * called on every such evaluation.
         */
        override fun evaluate(variables: Map<String, Float>): Float =
            finish(variables[name] ?: default())
    }

    class Sum(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) :
        ComputeExpression(scale, bias, min, max) {
        /**
         * An empty operand list sums to 0 before finish.
         */
        override fun evaluate(variables: Map<String, Float>): Float =
            operands.map { it.evaluate(variables) }.sum().let(::finish)
    }

    class Product(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) :
        ComputeExpression(scale, bias, min, max) {
        /**
         * The fold starts at 1, so an empty list yields 1 before finish.
         */
        override fun evaluate(variables: Map<String, Float>): Float =
            operands.fold(1f) { x, it -> x * it.evaluate(variables) }.let(::finish)
    }

    class Max(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * An empty list gives null from maxOrNull, which is replaced by 0 before finish.
         */
        override fun evaluate(variables: Map<String, Float>): Float =
            operands.map { it.evaluate(variables) }.maxOrNull().let { finish(it ?: 0f) }
    }

    class Min(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        override fun evaluate(variables: Map<String, Float>): Float =
            operands.map { it.evaluate(variables) }.minOrNull().let { finish(it ?: 0f) }
    }

    class If(
        private val condition: ComputeExpression,
        private val trueExpression: ComputeExpression,
        private val falseExpression: ComputeExpression,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * Only a strictly positive condition picks trueExpression; zero, negatives and NaN pick
         * falseExpression, and only the chosen branch is evaluated.
         */
        override fun evaluate(variables: Map<String, Float>): Float =
            finish(
                if (condition.evaluate(variables) > 0f) trueExpression.evaluate(variables)
                else falseExpression.evaluate(variables)
            )
    }

    class Pow(
        private val base: ComputeExpression,
        private val exponent: ComputeExpression,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * For example, base 2 and exponent 3 give 8 before finish.
         */
        override fun evaluate(variables: Map<String, Float>): Float =
            finish(base.evaluate(variables).pow(exponent.evaluate(variables)))
    }

    class Abs(
        private val x: ComputeExpression,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * finish runs after the absolute value, so a negative bias can still give a negative
         * result.
         */
        override fun evaluate(variables: Map<String, Float>): Float =
            finish(abs(x.evaluate(variables)))
    }
}
