/*
 * Source kind that carries only an existing MutableFramebuffer.
 */
package co.evrivik.renderer

class FramebufferUpdate(val mutableFramebuffer: MutableFramebuffer) : FramebufferSource()
