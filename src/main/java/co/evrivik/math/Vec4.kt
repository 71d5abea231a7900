/*
 * A four-component Vector that can be built from a Vec3 plus w. xyz drops w, and mul multiplies as
 * a row vector by a Mat4.
 */
package co.evrivik.math

class Vec4(elements: FloatArray) : Vector<Vec4>(elements) {
    constructor(x: Float, y: Float, z: Float, w: Float) : this(floatArrayOf(x, y, z, w))
    constructor(x: Double, y: Double, z: Double, w: Double) : this(numArrayOf(x, y, z, w))
    constructor(xyz: Vec3, w: Float) : this(floatArrayOf(xyz.x, xyz.y, xyz.z, w))

    override fun factory(elements: FloatArray) = Vec4(elements)

    val x: Float get() = elements[0]
    val y: Float get() = elements[1]
    val z: Float get() = elements[2]
    val w: Float get() = elements[3]
    val xyz: Vec3 get() = Vec3(x, y, z)

    /** Row vector times matrix, v·m. */
    fun mul(m: Mat4): Vec4 = vecMulMat(m)

    companion object {
        // (0, 0, 0, 1), the same value that Vec3.zero.xyzw gives.
        val wAxis = Vec4(0f, 0f, 0f, 1f)
    }
}
