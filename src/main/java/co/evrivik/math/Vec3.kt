/*
 * A three-component Vector with swizzles, per-axis copies, a cross product, row-vector
 * multiplication by a Mat3, and shared axis constants.
 */
package co.evrivik.math

class Vec3(elements: FloatArray) : Vector<Vec3>(elements) {
    constructor(x: Float, y: Float, z: Float) : this(floatArrayOf(x, y, z))
    constructor(x: Double, y: Double, z: Double) : this(numArrayOf(x, y, z))

    override fun factory(elements: FloatArray) = Vec3(elements)

    val x: Float get() = elements[0]
    val y: Float get() = elements[1]
    val z: Float get() = elements[2]
    val xy: Vec2 get() = Vec2(x, y)

    /** As a point: w is 1, so a Mat4's translation row applies. */
    val xyzw: Vec4 get() = Vec4(this, 1f)

    /**
     * Each with function copies the vector with one component replaced; the parameter shadows the
     * property of the same name.
     */
    fun withX(x: Float) = Vec3(x, y, z)
    fun withY(y: Float) = Vec3(x, y, z)
    fun withZ(z: Float) = Vec3(x, y, z)

    /**
     * xAxis cross yAxis gives (0, 0, 1), which is zAxis; swapping the operands negates the result.
     */
    infix fun cross(rhs: Vec3) = Vec3(y * rhs.z - z * rhs.y, z * rhs.x - x * rhs.z, x * rhs.y - y * rhs.x)

    /** Row vector times matrix, v·m. */
    fun mul(m: Mat3): Vec3 = vecMulMat(m)

    companion object {
        val zero = Vec3(0f, 0f, 0f)
        val one = Vec3(1f, 1f, 1f)
        val xAxis = Vec3(1f, 0f, 0f)
        val yAxis = Vec3(0f, 1f, 0f)
        val zAxis = Vec3(0f, 0f, 1f)
    }
}
