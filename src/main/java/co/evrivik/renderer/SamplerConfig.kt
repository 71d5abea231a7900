/*
 * Holds per-axis wrap modes plus magnification, minification and optional mip filters, defaulting
 * to repeat and linear.
 */
package co.evrivik.renderer

class SamplerConfig(
    val sAddress: AddressMode = AddressMode.Repeat,
    val tAddress: AddressMode = AddressMode.Repeat,
    val magFilter: SamplerFilter = SamplerFilter.Linear,
    val minFilter: SamplerFilter = SamplerFilter.Linear,
    val mipFilter: SamplerFilter? = SamplerFilter.Linear
) {
    companion object {
        val default = SamplerConfig()
    }
}
