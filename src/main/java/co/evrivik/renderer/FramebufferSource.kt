/*
 * Sealed base type for framebuffer sources, carrying no data of its own.
 */
package co.evrivik.renderer

sealed class FramebufferSource
