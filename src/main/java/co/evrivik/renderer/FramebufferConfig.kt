/*
 * Size, named color targets and optional depth for a new offscreen framebuffer.
 */
package co.evrivik.renderer

data class FramebufferConfig(
    val width: Int,
    val height: Int,
    val targets: Collection<FramebufferTextureConfig>,
    val depthName: String?,
    val depthFormat: DepthFormat?): FramebufferSource()
