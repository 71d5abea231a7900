/*
 * Source kind holding only an optional depth format and no color targets.
 */
package co.evrivik.renderer

class FramebufferSurface(val depthFormat: DepthFormat?) : FramebufferSource()
