/*
 * Renders a blended float property into a texture named after the scene geometry and the property.
 */
package co.evrivik.avatar.rendering

import co.evrivik.logging.logError
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.Texture

internal class FloatBlendTexture(private val owner: FloatPropertyHandler, private val name: String) : (Any?) -> Texture? {
    override fun invoke(it: Any?): Texture? {
        // Only the class is checked at runtime, so a property that is not FromBlending throws
        // ClassCastException here.
        it as Material.Property.FromBlending<Float>
        return logError(
            owner.owner.factory.textureRendererFactory.createTextureFloat(
                it.startValue,
                it.layers,
                owner.owner.sceneGeometry.name + "_" + name,
                emptyMap(),
                PixelFormat.RGBAByte,
                null,
                null
            ), "Failed to blend texture ${owner.owner.sceneGeometry.name}_$name"
        )
    }
}
