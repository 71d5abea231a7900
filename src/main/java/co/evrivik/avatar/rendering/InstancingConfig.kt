/*
 * Holds one geometry's instancing settings: instance count, billboarding, texture names and blend
 * mode.
 */
package co.evrivik.avatar.rendering

data class InstancingConfig(
        val instanceCount: Int,
        val billboard: Boolean,
        val positionScaleTexture: String,
        val rotationTexture: String,
        val colourTexture: String?,
        val blendMode: BlendMode
)
