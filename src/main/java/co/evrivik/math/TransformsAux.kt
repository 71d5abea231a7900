/*
 * Builds transform matrices as flat FloatArrays of order * order entries. Every builder starts
 * from eye(order) and overwrites only the upper-left 3x3 block, the diagonal, or the entries whose
 * first index is order - 1, so all other entries keep identity values. Off-diagonal slots are
 * found through the caller's MatrixLayout from (first index, second index, order), while diagonal
 * writes use i * order + i directly.
 */
package co.evrivik.math

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal object TransformsAux {
    /**
     * With order 4, slots 0, 5, 10 and 15 are set to 1.
     */
    fun eye(order: Int): FloatArray = FloatArray(order * order).also {
        for(i in 0 until order) {
            it[i * order + i] = 1f
        }
    }

    /**
     * This builder and the other rotation builders write indices up to 2, so order must be at
     * least 3.
     */
    fun rotX(alpha: Float, order: Int, layout: MatrixLayout): FloatArray {
        val ret = eye(order)
        val c = cos(alpha)
        val s = sin(alpha)

        ret[layout(1, 1, order)] = c
        ret[layout(2, 2, order)] = c
        ret[layout(2, 1, order)] = -s
        ret[layout(1, 2, order)] = s

        return ret
    }

    fun rotY(alpha: Float, order: Int, layout: MatrixLayout): FloatArray {
        val ret = eye(order)
        val c = cos(alpha)
        val s = sin(alpha)

        ret[layout(0, 0, order)] = c
        ret[layout(2, 2, order)] = c
        ret[layout(2, 0, order)] = s
        ret[layout(0, 2, order)] = -s

        return ret
    }

    fun rotZ(alpha: Float, order: Int, layout: MatrixLayout): FloatArray {
        val ret = eye(order)
        val c = cos(alpha)
        val s = sin(alpha)

        ret[layout(0, 0, order)] = c
        ret[layout(1, 1, order)] = c
        ret[layout(1, 0, order)] = -s
        ret[layout(0, 1, order)] = s

        return ret
    }

    fun rot(alpha: Float, axis: FloatArray, order: Int, layout: MatrixLayout): FloatArray {
        return rot(cos(alpha), sin(alpha), axis, order, layout)
    }

    /**
     * Takes the cosine and sine directly so the vector overload can pass a dot product and a cross
     * length. The axis is read as three components and is not normalized here, so only a unit axis
     * gives a pure rotation.
     */
    fun rot(c: Float, s: Float, axis: FloatArray, order: Int, layout: MatrixLayout): FloatArray {
        val ret = eye(order)
        val x = axis[0]
        val y = axis[1]
        val z = axis[2]

        ret[layout(0, 0, order)] = x * x * (1 - c) + c
        ret[layout(0, 1, order)] = x * y * (1 - c) + z * s
        ret[layout(0, 2, order)] = x * z * (1 - c) - y * s

        ret[layout(1, 0, order)] = x * y * (1 - c) - z * s
        ret[layout(1, 1, order)] = y * y * (1 - c) + c
        ret[layout(1, 2, order)] = y * z * (1 - c) + x * s

        ret[layout(2, 0, order)] = x * z * (1 - c) + y * s
        ret[layout(2, 1, order)] = y * z * (1 - c) - x * s
        ret[layout(2, 2, order)] = z * z * (1 - c) + c
        return ret
    }

    fun rot(v1: Vec3, v2: Vec3, order: Int, layout: MatrixLayout): FloatArray {
        val v1 = v1.normalized() ?: v1
        val v2 = v2.normalized() ?: v2
        val v1dotv2 = v1.dot(v2)
        val v1cv2 = v1.cross(v2)
        val l = v1cv2.length()

        // A zero input stays unnormalized. For unit inputs the dot product is the cosine and the
        // cross length is the sine; for example, (1,0,0) to (0,1,0) gives c 0, s 1 and axis
        // (0,0,1).
        return rot(v1dotv2, l, (v1cv2.normalized() ?: v1cv2).elements, order, layout)
    }

    fun rot(quaternion: Quaternion, order: Int, layout: MatrixLayout): FloatArray {
        val ret = eye(order)

        // A null result from normalized() falls back to a default Quaternion().
        val q = quaternion.normalized() ?: Quaternion()
        ret[layout(0, 0, order)] = 1f - 2f * (q.j * q.j + q.k * q.k)
        ret[layout(1, 0, order)] = 2f * (q.i * q.j - q.r * q.k)
        ret[layout(2, 0, order)] = 2f * (q.r * q.j + q.i * q.k)

        ret[layout(0, 1, order)] = 2f * (q.i * q.j + q.r * q.k)
        ret[layout(1, 1, order)] = 1f - 2f * (q.i * q.i + q.k * q.k)
        ret[layout(2, 1, order)] = 2f * (q.k * q.j - q.i * q.r)

        ret[layout(0, 2, order)] = 2f * (q.i * q.k - q.r * q.j)
        ret[layout(1, 2, order)] = 2f * (q.k * q.j + q.i * q.r)
        ret[layout(2, 2, order)] = 1f - 2f * (q.i * q.i + q.j * q.j)

        return ret
    }

    fun scale(vec: FloatArray, order: Int): FloatArray {
        val ret = eye(order)

        // Entries of vec past order are ignored, and missing ones leave 1 on the diagonal.
        val n = min(order, vec.size)
        for(i in 0 until n)
            ret[i * order + i] = vec[i]

        return ret
    }

    fun translate(vec: FloatArray, order: Int, layout: MatrixLayout): FloatArray {
        val ret = eye(order)

        val n = min(order, vec.size)
        for(i in 0 until n)
            ret[layout(order - 1, i, order)] = vec[i]

        return ret
    }
}
