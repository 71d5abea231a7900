/*
 * Sends a color material property through the shared processor, with a per-value color converter
 * and a blender that renders FromBlending colors into a texture.
 */
package co.evrivik.avatar.rendering

import co.evrivik.math.Col

internal class ColorPropertyHandler(val owner: CreatePassLambda, private val processProperty: PropertyProcessor) : (String, Material.Property<Col>) -> Any? {
    override fun invoke(name: String, property: Material.Property<Col>): Any? {
        return processProperty(name, property,
        { a -> ColorRenderableConverter(a) }, ColorBlendTexture(this, name))
    }
}
