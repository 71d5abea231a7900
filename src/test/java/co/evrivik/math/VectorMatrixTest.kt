/*
 * Checks vector arithmetic, transforms built for row vectors, inverses, view and perspective
 * matrices, the two storage layouts, null results for singular matrices and zero vectors, and
 * colour byte packing.
 */
package co.evrivik.math

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VectorMatrixTest {
    private fun eq(expected: FloatArray, actual: Vec<*>) = assertArrayEquals(expected, actual.floatArray(), 1e-4f)

    @Test
    fun vectorsAndMatricesBuildTransforms() {
        val a = Vec3(1f, 2f, 3f)
        // A scalar on the left applies to each element: 4 - (1, 2, 3) = (3, 2, 1).
        eq(floatArrayOf(3f, 2f, 1f), 4 - a)
        eq(floatArrayOf(2f, 4f, 6f), 2 * a)
        // 1 + 4 + 9 = 14.
        assertEquals(14f, a dot a, 0f)
        eq(Vec3.zAxis.floatArray(), Vec3.xAxis cross Vec3.yAxis)
        assertEquals(1f, a.normalized()!!.length(), 1e-6f)

        // Row vectors: a point times translate(1, 2, 3) times rotateZ(90°) moves, then turns.
        val m = Mat4.translate(1.0, 2.0, 3.0).mul(Mat4.rotateZ(Math.PI / 2))
        eq(floatArrayOf(-2f, 1f, 3f, 1f), Vec3.zero.xyzw.mul(m))
        // inverse gives null for a singular matrix, hence the !!; inverse times m is the identity.
        eq(Mat4.identity().floatArray(), m.inverse()!!.mul(m))
        // The rotation from x to (3, 4, 0) turns x onto that direction.
        eq(floatArrayOf(0.6f, 0.8f, 0f), Vec3.xAxis.mul(Mat3.rotate(Vec3.xAxis, Vec3(3f, 4f, 0f))))

        // The view matrix takes the eye to the origin and looks down -z.
        val eye = Vec3(1f, 2f, 3f)
        val view = Mat4.viewRH(eye, Vec3(0f, 4f, 0f), Vec3.zAxis)
        eq(floatArrayOf(0f, 0f, 0f, 1f), eye.xyzw.mul(view))
        // The second argument acts as a direction: a point 4 along +y from the eye ends up 4 down
        // -z.
        eq(floatArrayOf(0f, 0f, -4f, 1f), (eye + Vec3.yAxis * 4f).xyzw.mul(view))

        // Perspective puts depth -near at 0 and -far at 1 after the divide.
        val p = Mat4.perspRH(Math.PI / 2, 1.0, 1.0, 100.0)
        val near = Vec4(0f, 0f, -1f, 1f).mul(p)
        val far = Vec4(0f, 0f, -100f, 1f).mul(p)
        // With a 90° field, aspect 1, near 1 and far 100, depth runs from 0 at the near plane to 1
        // at the far one.
        assertEquals(0f, near.z / near.w, 1e-5f)
        assertEquals(1f, far.z / far.w, 1e-5f)
    }

    @Test
    fun layoutsAgreeAsMathMatrices() {
        val rows = listOf(Vec4(1f, 2f, 0f, 0f), Vec4(0f, 1f, 0f, 0f), Vec4(0f, 0f, 1f, 0f), Vec4(5f, 6f, 7f, 1f))
        val r = Mat4(rows[0], rows[1], rows[2], rows[3], MatrixLayout.RowMajor)
        val c = Mat4(rows[0], rows[1], rows[2], rows[3], MatrixLayout.ColumnMajor)
        eq(r.mul(r).floatArray(), c.mul(r).transposed())
        // Reading (1, 1, 1, 1) against rows summed with the last row: (1 + 5, 2 + 1 + 6, 1 + 7, 1)
        // = (6, 9, 8, 1), the same for both layouts.
        eq(Vec4(1f, 1f, 1f, 1f).mul(r).floatArray(), Vec4(1f, 1f, 1f, 1f).mul(c))
    }

    @Test
    fun singularMatricesAndZeroVectorsHaveNoInverseOrDirection() {
        // A zero scale on y makes the determinant 0, so there is no inverse.
        assertNull(Mat3.scale(1f, 0f, 1f).inverse())
        // (1, 2, 2, 4) has determinant 4 - 4 = 0, so the given fallback identity comes back.
        eq(Mat2.identity().floatArray(), Mat2(floatArrayOf(1f, 2f, 2f, 4f)).inverse(Mat2.identity()))
        // Determinant 1 × 4 - 2 × 3 = -2, so the inverse is (4, -2, -3, 1) / -2 = (-2, 1, 1.5,
        // -0.5).
        eq(floatArrayOf(-2f, 1f, 1.5f, -0.5f), Mat2(floatArrayOf(1f, 2f, 3f, 4f)).inverse()!!)
        assertNull(Vec3.zero.normalized())
        // A zero vector has no direction, so the fallback y axis is returned.
        eq(Vec3.yAxis.floatArray(), Vec3.zero.normalized(Vec3.yAxis))
    }

    @Test
    fun coloursPackOneByteEachLowestFirst() {
        assertEquals(0xFF, Col(0xFF).toInt())
        // An Android ARGB pixel read as BGRA packs back with r and b swapped, for an RGBA upload.
        assertEquals(0x80332211.toInt(), Col(0x80112233.toInt(), Col.BGRA).toInt())
    }
}
