/*
 * A two-component Vector with x and y accessors; withZ extends it to a Vec3.
 */
package co.evrivik.math

class Vec2(elements: FloatArray) : Vector<Vec2>(elements) {
    constructor(x: Float, y: Float) : this(floatArrayOf(x, y))
    constructor(x: Double, y: Double) : this(numArrayOf(x, y))

    override fun factory(elements: FloatArray) = Vec2(elements)

    val x: Float get() = elements[0]
    val y: Float get() = elements[1]

    fun withZ(z: Float) = Vec3(x, y, z)
}
