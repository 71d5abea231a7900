/*
 * One color target: its map key, its pixel format and a mip generation flag that is off by
 * default.
 */
package co.evrivik.renderer

data class FramebufferTextureConfig(
    val name: String,
    val pixelFormat: PixelFormat,
    val generateMipsWhenRendered: Boolean = false
)
