/*
 * Checks a quarter turn about z: rotating a vector, conversion to matrices in both layouts and
 * back, slerp to halfway, and a spline through evenly spaced turns.
 */
package co.evrivik.math

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class QuaternionTest {
    @Test
    fun quaternionsRotateBecomeMatricesAndSlerp() {
        val quarter = Quaternion.fromRotation(PIf / 2, Vec3.zAxis)
        // A quarter turn about z takes x onto y.
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), quarter.mul(Vec3.xAxis).floatArray(), 1e-6f)
        // The matrices turn row vectors the same way, in either layout.
        assertArrayEquals(floatArrayOf(0f, 1f, 0f, 1f), Vec4(1f, 0f, 0f, 1f).mul(quarter.mat4RowMajor).floatArray(), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), Vec3.xAxis.mul(quarter.mat3ColumnMajor).floatArray(), 1e-6f)
        // The round trip through a 4 by 4 matrix must give back the same components, not their
        // negation.
        assertArrayEquals(quarter.floatArray(), Quaternion.fromMatrix(quarter.toMat4()).floatArray(), 1e-6f)

        val half = Quaternion().slerp(quarter, 0.5f)
        assertEquals(PIf / 4, half.toRotation().first, 1e-5f)
        assertArrayEquals(floatArrayOf(0f, 0f, 1f), half.toRotation().second.floatArray(), 1e-5f)
    }

    @Test
    fun splineThroughEvenTurnsAboutOneAxisTurnsEvenly() {
        fun z(angle: Float) = Quaternion.fromRotation(angle, Vec3.zAxis)
        // Angles 0, 0.2, 0.4 and 0.6 are evenly spaced, so halfway through the 0.2 to 0.4 segment
        // the spline gives exactly 0.3.
        assertEquals(0.3f, z(0.2f).spline(z(0f), z(0.4f), z(0.6f), 0.5f).toRotation().first, 1e-5f)
    }
}
