/*
 * Maps a row and column of a square matrix with side `order` to an index in a flat array, in
 * row-major or column-major order. The two layouts are each other's transpose.
 */
package co.evrivik.math

sealed class MatrixLayout {

    companion object {

        val default: MatrixLayout get() = RowMajor
    }

    // Helpers

    abstract val transposed: MatrixLayout

    // MatrixLayout

    abstract operator fun invoke(row: Int, column: Int, order: Int): Int

    // Implementations

    object RowMajor: MatrixLayout() {

        // Helpers

        override val transposed get() = ColumnMajor

        // MatrixLayout

        override fun invoke(row: Int, column: Int, order: Int): Int {
            // Order 3, row 1, column 2 gives 3*1+2 = 5.
            return order * row + column
        }
    }

    object ColumnMajor: MatrixLayout() {

        // Helpers

        override val transposed get() = RowMajor

        // MatrixLayout

        override fun invoke(row: Int, column: Int, order: Int): Int {
            // The same cell gives 1+3*2 = 7.
            return row + order * column
        }
    }
}
