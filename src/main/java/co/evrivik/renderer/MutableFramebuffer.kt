/*
 * Pairs a framebuffer config with a replaceable framebuffer.
 */
package co.evrivik.renderer

class MutableFramebuffer internal constructor(val framebufferConfig: FramebufferConfig, internal var framebuffer: Framebuffer)
