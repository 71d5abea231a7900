/*
 * Copies a Rect into mutable fields; build() makes a new Rect from their current values.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2

/**
 * A mutable [Rect], changed field by field and then built.
 */
class RectBuilder(rect: Rect) {
    var x = rect.x
    var y = rect.y
    var width = rect.width
    var height = rect.height

    val origin: Vec2 get() = Vec2(x, y)
    val extent: Vec2 get() = Vec2(width, height)

    fun build() = Rect(x, y, width, height)
}
