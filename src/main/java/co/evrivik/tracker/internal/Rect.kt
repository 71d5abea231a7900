/*
 * Immutable float rectangle whose origin, extent and edges are computed on each read; insetBy
 * returns a new Rect and leaves this one unchanged.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2

/**
 * An axis-aligned rectangle: origin (x, y) and extent (width, height), in pixels or in fractions
 * of an image.
 */
data class Rect(val x: Float, val y: Float, val width: Float, val height: Float) {
    constructor(origin: Vec2, extent: Vec2) : this(origin.x, origin.y, extent.x, extent.y)

    val origin: Vec2 get() = Vec2(x, y)
    val extent: Vec2 get() = Vec2(width, height)
    val minX: Float get() = x
    val minY: Float get() = y
    val maxX: Float get() = x + width
    val maxY: Float get() = y + height

    /** Moves each side inwards by dx and dy; negative values grow the rectangle. */
    fun insetBy(dx: Float, dy: Float) = Rect(x + dx, y + dy, width - 2 * dx, height - 2 * dy)

    fun area() = width * height

    /** [x, y, width, height], the shaders' crop rectangle: xy the offset, zw the size. */
    fun toFloatArray() = floatArrayOf(x, y, width, height)
}
