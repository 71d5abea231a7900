/*
 * Describes how a geometry's surface is drawn: diffuse colour, roughness, metalness and optional
 * transparency each come from a Property, and textures, shading flags, depth-stencil settings and
 * a rendering order complete it. A Property takes its value from a constant, a texture, a named
 * rendered framebuffer texture, or a start property blended with layers.
 */
package co.evrivik.avatar.rendering

import co.evrivik.math.Col
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Texture

class Material(
        val diffuse: Property<Col>,
        val roughness: Property<Float>,
        val metalness: Property<Float>,
        val brightness: Float,
        val transparency: Property<Float>?,
        val environmentTexture: Texture?,
        val normalTexture: Texture?,
        val useShading: Boolean,
        val doubleSided: Boolean,
        val depthStencilConfig: DepthStencilConfig,
        val renderingOrder: Int
) {
    /**
     * Because T is covariant, the Property<Nothing> variants fit any Property<Col> or
     * Property<Float> slot.
     */
    sealed class Property<out T> {
        class FromValue<out T>(val value: T, val fromStateAs: String? = null) : Property<T>()
        class FromTexture(val texture: Texture, val invert: Boolean = false) : Property<Nothing>()
        class FromRendered(val framebufferTextureName: String, val invert: Boolean = false) : Property<Nothing>()
        class FromBlending<T>(
                val startValue: Property<T>,
                val layers: Iterable<BlendingLayer<T>>,
                val invert: Boolean = false) : Property<T>()
    }

    companion object {
        /**
         * Shared fallback: all-255 colour, roughness 1, metalness 0, shaded, single-sided,
         * rendering order 0.
         */
        val DEFAULT = Material(
                Property.FromValue(Col(255, 255, 255, 255)),
                Property.FromValue(1.0f),
                Property.FromValue(0.0f),
                0.0f,
                Property.FromValue(0.0f),
                null,
                null,
                true,
                false,
                DepthStencilConfig(),
                0
        )
    }
}
