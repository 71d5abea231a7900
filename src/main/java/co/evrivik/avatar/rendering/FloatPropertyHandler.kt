/*
 * Sends a float material property through the shared processor, with a per-value float converter
 * and a float texture blender.
 */
package co.evrivik.avatar.rendering

internal class FloatPropertyHandler(val owner: CreatePassLambda, private val processProperty: PropertyProcessor) : (String, Material.Property<Float>) -> Any? {
    override fun invoke(name: String, property: Material.Property<Float>): Any? {
        return processProperty(name, property,
            { a -> FloatRenderableConverter(a) }, FloatBlendTexture(this, name))
    }
}
