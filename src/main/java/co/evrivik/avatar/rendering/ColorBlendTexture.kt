/*
 * Renders a blended color property into a texture named after the scene geometry and the property.
 */
package co.evrivik.avatar.rendering

import co.evrivik.logging.logError
import co.evrivik.math.Col
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.Texture

internal class ColorBlendTexture(private val owner: ColorPropertyHandler, private val name: String) : (Any?) -> Texture? {
    override fun invoke(it: Any?): Texture? {
        // Only the class is checked at runtime, so a property that is not FromBlending throws
        // ClassCastException here.
        it as Material.Property.FromBlending<Col>
        // For geometry "head" and property "baseColor", the texture is named "head_baseColor", and
        // the failure message names the same texture.
        return logError(
            owner.owner.factory.textureRendererFactory.createTextureCol(
                it.startValue,
                it.layers,
                owner.owner.sceneGeometry.name + "_" + name,
                emptyMap(), PixelFormat.RGBAByte,
                null, null
            ), "Failed to blend texture ${owner.owner.sceneGeometry.name}_$name"
        )
    }
}
