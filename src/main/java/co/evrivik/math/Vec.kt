/*
 * The arithmetic contract that Vector subclasses implement. It covers element-wise operators with
 * vectors and scalars, reductions to a Float, normalization, and elementWise hooks that take a
 * per-component lambda.
 */
package co.evrivik.math

/**
 * A value of float components with element-wise arithmetic. T is the implementing type itself.
 */
interface Vec<T : Vec<T>> {
    operator fun plus(rhs: T): T
    operator fun minus(rhs: T): T
    operator fun times(rhs: T): T
    operator fun div(rhs: T): T
    operator fun plus(rhs: Double): T
    operator fun plus(rhs: Float): T
    operator fun minus(rhs: Double): T
    operator fun minus(rhs: Float): T
    operator fun times(rhs: Double): T
    operator fun times(rhs: Float): T
    operator fun div(rhs: Double): T
    operator fun div(rhs: Float): T
    /**
     * The only default: an Int divisor goes through the Float overload.
     */
    operator fun div(rhs: Int): T = div(rhs.toFloat())
    operator fun unaryMinus(): T

    /**
     * Divides the scalar by each element; this is the form that the scalar-over-vector operators
     * in Vectors call.
     */
    fun invDiv(rhs: Double): T
    fun invDiv(rhs: Float): T

    fun sum(): Float
    fun length(): Float
    fun min(): Float
    fun max(): Float
    infix fun dot(rhs: T): Float

    /** Null when the length is zero. */
    fun normalized(): T?
    fun normalized(default: T): T

    /**
     * Applies operation component by component; min and max in Vectors are built on it.
     */
    fun elementWise(rhs: T, operation: BinaryOperator): T
    infix fun elementWise(operation: UnaryOperator): T

    fun zero(): T
    fun one(): T
    fun floatArray(): FloatArray

    fun interface UnaryOperator { operator fun invoke(x: Float): Float }
    fun interface BinaryOperator { operator fun invoke(a: Float, b: Float): Float }
}
