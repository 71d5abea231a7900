/*
 * A 4x4 Matrix built from an array or from four row vectors. It reads out the translation row w
 * and the upper-left Mat3 through the layout.
 */
package co.evrivik.math

class Mat4(elements: FloatArray, layout: MatrixLayout = MatrixLayout.default) : Matrix<Mat4>(elements, 4, layout) {
    /**
     * The four vectors are the matrix's rows in math terms, m(i, j) = row i's element j, whatever
     * the layout.
     */
    constructor(x: Vec4, y: Vec4, z: Vec4, w: Vec4, layout: MatrixLayout = MatrixLayout.default) :
        this(FloatArray(16).also { e ->
            listOf(x, y, z, w).forEachIndexed { i, row -> for (j in 0..3) e[layout(i, j, 4)] = row.elements[j] }
        }, layout)

    override fun factory(elements: FloatArray, order: Int, layout: MatrixLayout) = Mat4(elements, layout)

    /**
     * Null when the matrix is singular, as inverted reports; otherwise a new Mat4 in this layout.
     */
    override fun inverse() = inverted(this)?.let { Mat4(it, layout) }

    /** Row 3, the translation. */
    val w: Vec4 get() = Vec4(FloatArray(4) { elements[layout(3, it, 4)] })

    /** The upper-left 3x3 block, in this matrix's layout. */
    val mat3: Mat3 get() = Mat3(FloatArray(9).also { e ->
        for (i in 0..2) for (j in 0..2) e[layout(i, j, 3)] = elements[layout(i, j, 4)]
    }, layout)

    companion object
}
