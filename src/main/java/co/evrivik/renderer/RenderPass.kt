/*
 * Pairs the renderables drawn in one pass with the framebuffer source they target.
 */
package co.evrivik.renderer

data class RenderPass<T>(val renderables: Iterable<Renderable<in T>>, val framebufferSource: FramebufferSource) {
    /**
     * Wraps a single renderable in a one-element list.
     */
    constructor(renderable: Renderable<in T>, framebufferSource: FramebufferSource) : this(
        listOf(
            renderable
        ), framebufferSource)
}
