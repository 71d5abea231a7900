/*
 * Implements every Vec operation over a FloatArray and builds each result through the subclass
 * factory, so operations return the concrete subtype. Element-wise operations loop over this
 * vector's size and index rhs at the same positions, so rhs must be at least as long. Double
 * arguments are converted to Float once, before the loop. Matrix products read entries through the
 * matrix's layout and order.
 */
package co.evrivik.math

/**
 * An implementation of Vec that is backed by a FloatArray
 *
 * @param elements the FloatArray backing this vector
 * */
abstract class Vector<T: Vector<T>>(internal val elements: FloatArray): Vec<T> {
    /**
     * Wraps a new array as the concrete subtype. Every operation here creates its result through
     * it and leaves this vector unchanged.
     */
    protected abstract fun factory(elements: FloatArray): T

    override fun plus(rhs: T): T = factory(
        FloatArray(elements.size) { elements[it] + rhs.elements[it] }
    )

    override fun minus(rhs: T): T = factory(
        FloatArray(elements.size) { elements[it] - rhs.elements[it] }
    )

    override fun plus(rhs: Double): T = rhs.toFloat().let { f -> factory(
        FloatArray(elements.size) { elements[it] + f }
    ) }

    override fun plus(rhs: Float): T = factory(
        FloatArray(elements.size) { elements[it] + rhs}
    )

    override fun minus(rhs: Double): T = rhs.toFloat().let { f -> factory(
        FloatArray(elements.size) { elements[it] - f }
    ) }

    override fun minus(rhs: Float): T = factory(
            FloatArray(elements.size) { elements[it] - rhs}
    )

    override fun times(rhs: Double): T = rhs.toFloat().let { f -> factory(
        FloatArray(elements.size) { elements[it] * f }
    ) }

    override fun times(rhs: Float): T = factory(
        FloatArray(elements.size) { elements[it] * rhs}
    )

    override fun times(rhs: T): T = factory(
        FloatArray(elements.size) { elements[it] * rhs.elements[it] }
    )

    override fun div(rhs: Double): T = rhs.toFloat().let { f -> factory(
        FloatArray(elements.size) { elements[it] / f }
    ) }

    override fun div(rhs: Float): T = factory(
        FloatArray(elements.size) { elements[it] / rhs }
    )

    override fun div(rhs: T): T = factory(
        FloatArray(elements.size) { elements[it] / rhs.elements[it] }
    )

    /**
     * Divides the scalar by each element: 2 invDiv (1, 4) gives (2, 0.5).
     */
    override fun invDiv(rhs: Double): T = rhs.toFloat().let { f -> factory(
        FloatArray(elements.size) { f / elements[it] }
    ) }

    override fun invDiv(rhs: Float): T = factory(
        FloatArray(elements.size) { rhs / elements[it] }
    )

    override fun unaryMinus(): T = factory(
        FloatArray(elements.size) { -elements[it] }
    )

    override fun sum(): Float = elements.sum()

    /**
     * Squares are summed in Float, and only the square root goes through Double; (3,4) gives 5.
     */
    override fun length(): Float {
        var ret = 0f
        for (e in elements) ret += e * e
        return Math.sqrt(ret.toDouble()).toFloat()
    }

    /**
     * An empty vector returns Float.MAX_VALUE here and -Float.MAX_VALUE from max().
     */
    override fun min(): Float {
        var ret = Float.MAX_VALUE
        for (e in elements) ret = Math.min(ret, e)
        return ret
    }

    override fun max(): Float {
        var ret = -Float.MAX_VALUE
        for (e in elements) ret = Math.max(ret, e)
        return ret
    }

    override fun dot(rhs: T): Float {
        var ret = 0f
        for (i in elements.indices) ret += elements[i] * rhs.elements[i]
        return ret
    }


    /**
     * Zero length yields null instead of dividing by zero; (3,4) becomes (0.6,0.8).
     */
    override fun normalized(): T? = length().let {
        if(it == 0f) null else div(it)
    }

    override fun normalized(default: T): T = normalized() ?: default

    override fun elementWise(rhs: T, operation: Vec.BinaryOperator): T = factory(
        FloatArray(elements.size) { operation(elements[it], rhs.elements[it]) }
    )

    override fun elementWise(operation: Vec.UnaryOperator): T = factory(
        FloatArray(elements.size) { operation(elements[it]) }
    )

    override fun zero(): T = factory(
        FloatArray(elements.size) { 0f }
    )

    override fun one(): T = factory(
        FloatArray(elements.size) { 1f }
    )

    /**
     * Returns the backing array itself, so writes to it change this vector.
     */
    override fun floatArray(): FloatArray = elements

    fun asList(): List<Float> = elements.asList()

    /**
     * Overridden to print floats as a list of tokens with a prefix based on subclass
     **/
    override fun toString(): String = elements.joinToString(
        prefix = "${this::class.simpleName}(",
        postfix = ")",
        transform = { "$it" }
    )

    /**
     * Row-vector product: entry i sums this[k] times the entry at layout(k, i) for k below
     * mat.order. This vector therefore needs at least mat.order elements, and the result keeps
     * this vector's size.
     */
    protected fun <M: Matrix<M>> vecMulMat(mat: M): T = factory(
        FloatArray(elements.size) { i ->
            var ret = 0f
            for (k in 0 until mat.order) {
                ret += elements[k] * mat.elements[mat.layout(k, i, mat.order)]
            }
            ret
        }
    )

    protected companion object {
        // Column product: entry i sums the entry at layout(i, k) times vec[k]. The result is built
        // through vec's factory, so it has vec's type and size.
        fun <M: Matrix<M>, V: Vector<V>> matMulVec(mat: M, vec: V): V = vec.factory(
            FloatArray(vec.elements.size) { i ->
                var ret = 0f
                for (k in 0 until mat.order) {
                    ret += vec.elements[k] * mat.elements[mat.layout(i, k, mat.order)]
                }
                ret
            }
        )
    }
}
