package co.evrivik.math

/**
 * Represents matrices of any order.
 * You can make matrices from an array of floats, for example:
 * val m = Matrix3x3(0f, 1f, 2f,   3f, 4f, 5f,   6f, 7f, 8f)
 * Matrices have default layout as in math, for example:
 * m00 = 0f,  m02 = 2f, m11 = 4f, etc...
 * Internally, the elements of the matrix are "flattened", for example:
 * m.elements = floatArrayOf(0f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f)
 * You can change the order of elements as mentioned in MatrixLayout class:
 * Matrix<Matrix3x3> m = new Matrix3x3(new float[] {0f, 3f, 6f,   1f, 4f, 7f,   2f, 5f, 8f}, 3, MatrixLayout.OpenGL);
 * Internally, the elements of the matrix are "flattened", for example:
 * m.elements = floatArrayOf(0f, 3f, 6f, 1f, 4f, 7f, 2f, 5f, 8f)
 * Note that in this example, MatrixLayout = OpenGL, the matrix elements are layout in column-major.
 *
 * @param <T> matrix class itself
 */
abstract class Matrix<T : Matrix<T>>(
    elements: FloatArray,
    val order: Int,
    val layout: MatrixLayout = MatrixLayout.default,
) : Vector<T>(elements) {

    /**
     * Returns null when the inverse cannot be calculated; see inverse(default).
     */
    abstract fun inverse(): T?

    override fun factory(elements: FloatArray): T = factory(elements, order, layout)
    protected abstract fun factory(elements: FloatArray, order: Int, layout: MatrixLayout): T

    /**
     * Transpose a matrix.
     *
     * @return a transposed matrix.
     */
    fun transposed(): T {
        val m = FloatArray(elements.size)

        var i = 0
        while (i < order) {
            var j = 0
            while (j < order) {
                // Element (i, j) goes to (j, i) in the same layout, so the result keeps this
                // matrix's layout.
                m[layout(j, i, order)] = elements[layout(i, j, order)]
                j += 1
            }
            i += 1
        }

        return factory(m)
    }

    /**
     * Transpose the layout of the matrix.
     *
     * For example, Matrix3x3(m00, m01, m02, m10, m11, m12, m20, m21, m22) are in [MatrixLayout.math]
     * will be in: Matrix3x3(m00, m10, m20, m01, m11, m21, m02, m12, m22),
     * when [MatrixLayout.OpenGL] after this method called.
     *
     * Note in this case, [transposed] be equal to [transposedLayout].
     *
     * @return a matrix whose layout was transposed
     */
    fun transposedLayout(): T = factory(elements, order, layout.transposed)

    /**
     * Element-wise product of this matrix and [rhs].
     */
    @ElementWiseMatrixMultiplication
    override fun times(rhs: T): T = super.times(rhs)

    /**
     * Calculates matrix multiplication product of this matrix and rhs.
     *
     * @param rhs the right-hand side of a matrix-matrix multiplication.
     *
     * @return the matrix multiplication product of two matrices.
     */
    infix fun mul(rhs: T): T {
        // Both matrices are indexed with this matrix's order, so rhs must have the same order.
        val m = FloatArray(elements.size)

        var i = 0
        while (i < order) {
            var j = 0
            while (j < order) {
                var sum = 0f
                var k = 0
                while (k < order) {
                    // rhs is read through its own layout, so operands with different layouts still
                    // multiply as math matrices; the result is written in this matrix's layout.
                    sum += elements[layout(i, k, order)] * rhs.elements[rhs.layout(k, j, order)]
                    k += 1
                }
                m[layout(i, j, order)] = sum
                j += 1
            }
            i += 1
        }

        return factory(m)
    }

    /**
     * Returns inverse of the current value, or a default value if it cannot be calculated.
     *
     * @param default the default value for inverse matrix in case evaluation fails
     * @return the inverse matrix for current matrix.
     */
    fun inverse(default: T): T = inverse() ?: default

    /**
     * Rows are chunks of the stored array, so for a column-major layout each printed Vec is a
     * column. Example for order 2: "Matrix2x2(Vec2(a, b), Vec2( c, d))", with the separator adding
     * a space after the parenthesis.
     */
    override fun toString(): String =
        "${this::class.simpleName}(Vec${order}(" + (elements
            .toList()
            .chunked(order) { it.joinToString() }).joinToString("), Vec$order( ") {it} + "))"
}
