/*
 * A 3x3 Matrix, plus the inverted routine that every matrix size uses for inverse.
 */
package co.evrivik.math

class Mat3(elements: FloatArray, layout: MatrixLayout = MatrixLayout.default) : Matrix<Mat3>(elements, 3, layout) {
    override fun factory(elements: FloatArray, order: Int, layout: MatrixLayout) = Mat3(elements, layout)

    override fun inverse() = inverted(this)?.let { Mat3(it, layout) }

    companion object
}

/**
 * The inverse of [m] in m's layout, by Gauss-Jordan elimination with partial pivoting; null when m
 * is singular.
 */
internal fun inverted(m: Matrix<*>): FloatArray? {
    val n = m.order
    // Builds m beside the identity, in doubles. It reads m through its layout, so the storage
    // order does not matter.
    val a = Array(n) { i -> DoubleArray(2 * n) { j -> if (j < n) m.elements[m.layout(i, j, n)].toDouble() else if (j - n == i) 1.0 else 0.0 } }
    for (c in 0 until n) {
        // Picks the row, from c down, with the largest magnitude in column c; the range is never
        // empty, so the !! holds.
        val p = (c until n).maxByOrNull { Math.abs(a[it][c]) }!!
        if (Math.abs(a[p][c]) < 1e-12) return null
        a[c] = a[p].also { a[p] = a[c] }
        val pivot = a[c][c]
        // Scales the pivot row so the pivot is 1, then clears column c in every other row. The
        // left half ends as the identity and the right half as the inverse.
        for (j in 0 until 2 * n) a[c][j] /= pivot
        for (i in 0 until n) if (i != c) {
            val f = a[i][c]
            for (j in 0 until 2 * n) a[i][j] -= f * a[c][j]
        }
    }
    // Writes the right half back through the same layout.
    return FloatArray(n * n).also { r -> for (i in 0 until n) for (j in 0 until n) r[m.layout(i, j, n)] = a[i][n + j].toFloat() }
}
