/*
 * A 2x2 Matrix whose inverse comes from the shared inverted, keeps this layout, and is null when
 * the matrix is singular.
 */
package co.evrivik.math

class Mat2(elements: FloatArray, layout: MatrixLayout = MatrixLayout.default) : Matrix<Mat2>(elements, 2, layout) {
    override fun factory(elements: FloatArray, order: Int, layout: MatrixLayout) = Mat2(elements, layout)

    override fun inverse() = inverted(this)?.let { Mat2(it, layout) }

    companion object
}
