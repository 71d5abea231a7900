package co.evrivik.renderer

/**
 * The part of the frame drawn to, in pixels. A data class: DeviceGL sets it again only when it
 * differs by value from the last one.
 */
data class Viewport(val x: Int, val y: Int, val width: Int, val height: Int)
