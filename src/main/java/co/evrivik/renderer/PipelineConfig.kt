/*
 * Holds optional pipeline settings; every field defaults to null except depthStencilConfig, which
 * defaults to DepthStencilConfig.default.
 */
package co.evrivik.renderer

data class PipelineConfig(
    val viewport: Viewport? = null,
    val clearColors: List<FloatArray?>? = null,
    val clearZ: Float? = null,
    val depthStencilConfig: DepthStencilConfig = DepthStencilConfig.default,
    val colorWriteMask: ColorWriteMask? = null,
    val blend: Blend? = null,
    val cull: CullMode? = null
)
