/*
 * A four-float colour built on the shared Vector base, made from floats, doubles, 0..255 ints or a
 * packed int. toInt packs it back in RGBA byte order, so (1, 0, 0, 1) gives 0xFF0000FF, and for
 * components in 0..1 Col(c.toInt()) returns c to the nearest 1/255.
 */
package co.evrivik.math

import kotlin.math.roundToInt

/**
 * A colour of r, g, b, a components, 1 being full.
 */
class Col(elements: FloatArray) : Vector<Col>(elements) {
    /**
     * All four components are zero, so alpha is 0 as well.
     */
    constructor() : this(FloatArray(4))
    constructor(r: Float, g: Float, b: Float, a: Float = 1f) : this(floatArrayOf(r, g, b, a))
    constructor(r: Double, g: Double, b: Double, a: Double = 1.0) : this(numArrayOf(r, g, b, a))
    /**
     * Each channel is divided by 255, so (255, 128, 0) gives about (1, 0.502, 0), with alpha 1 by
     * default.
     */
    constructor(r: Int, g: Int, b: Int, a: Int = 255) : this(r / 255f, g / 255f, b / 255f, a / 255f)

    /**
     * Reads a packed int byte by byte, lowest first: [order] names the component of each byte, so
     * with RGBA 0xFF is red, and with BGRA an Android ARGB pixel reads as it is meant.
     */
    constructor(packed: Int, order: IntArray = RGBA) : this(FloatArray(4).also { e ->
        for (i in 0..3) e[order[i]] = ((packed ushr 8 * i) and 0xFF) / 255f
    })

    override fun factory(elements: FloatArray) = Col(elements)

    val r: Float get() = elements[0]
    val g: Float get() = elements[1]
    val b: Float get() = elements[2]
    val a: Float get() = elements[3]
    val xyz: Vec3 get() = Vec3(r, g, b)

    /** Packs as RGBA, r in the lowest byte. */
    fun toInt(): Int = (0..3).fold(0) { acc, i -> acc or (((elements[i] * 255).roundToInt() and 0xFF) shl 8 * i) }

    /**
     * Example: with RGBA, packed 0xFF112233 gives r 0x33, g 0x22, b 0x11 and a 0xFF, each over
     * 255. With BGRA, r and b swap.
     */
    companion object {
        val RGBA = intArrayOf(0, 1, 2, 3)
        val BGRA = intArrayOf(2, 1, 0, 3)
    }
}
