/*
 * Closed set of primitive kinds, each carrying a fixed integer code in value.
 */
package co.evrivik.renderer

sealed class Topology private constructor(val value: Int) {
    object PointList : Topology(0)
    object LineList : Topology(1)
    object LineStrip : Topology(3)
    object TriangleList : Topology(4)
    object TriangleStrip : Topology(5)
}
