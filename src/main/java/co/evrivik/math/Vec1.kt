/*
 * A one-component Vector that reads x from element 0.
 */
package co.evrivik.math

class Vec1(elements: FloatArray) : Vector<Vec1>(elements) {
    constructor(x: Float) : this(floatArrayOf(x))

    override fun factory(elements: FloatArray) = Vec1(elements)

    val x: Float get() = elements[0]
}
