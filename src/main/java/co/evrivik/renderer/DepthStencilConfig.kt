/*
 * Depth test settings, defaulting to a Less test with depth writes on.
 */
package co.evrivik.renderer

data class DepthStencilConfig(
    val depthFunc: CompareFunc = CompareFunc.Less,
    val depthWrite: Boolean = true
) {
    companion object {
        val default = DepthStencilConfig()
    }
}
