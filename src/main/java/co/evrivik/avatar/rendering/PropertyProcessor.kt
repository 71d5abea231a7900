/*
 * Turns one named material property into shader bindings by appending to three lists the caller
 * owns: fragment defines, texture binds and uniform binds. Texture and framebuffer properties
 * switch on a texture define and an invert define, then bind a sampler under the name plus
 * "Texture". Plain values become uniforms, either converted once or resolved from each render
 * state. Blended properties go through the supplied blender and then through this method again as
 * texture properties. Calls only append, so the lists keep growing across properties.
 */
package co.evrivik.avatar.rendering

import co.evrivik.renderer.Texture
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.utils.ShaderDefine
import java.util.Locale

internal class PropertyProcessor(
    private val owner: CreatePassLambda, val fragmentDefines: ArrayList<Any>,
    val textures: ArrayList<Any>, val uniforms: ArrayList<Any>
) :
    (String, Material.Property<*>, (Any?) -> Any?, (Any?) -> Any?) -> Any? {
    override fun invoke(
        name: String, property: Material.Property<*>,
        converter: (Any?) -> Any?, blendingConverter: (Any?) -> Any?
    ): Any? {
        // For name "roughness" this gives ROUGHNESS_TEXTURE, ROUGHNESS_TEXTURE_INVERT and the
        // binding name roughnessTexture; Locale.ROOT keeps the uppercasing the same on every
        // device locale.
        val uc = name.uppercase(Locale.ROOT)
        val define = "${uc}_TEXTURE"
        val invertDefine = "${define}_INVERT"
        val textureName = name + "Texture"
        // The result is the Boolean from the list add, or null when a blend yields no texture.
        return when (property) {
            is Material.Property.FromTexture -> {
                fragmentDefines += ShaderDefine(define, true)
                fragmentDefines += ShaderDefine(invertDefine, property.invert)
                textures.add(TextureBind.TextureRef(
                    textureName, owner.factory.sampler, property.texture
                ))
            }
            is Material.Property.FromRendered -> {
                fragmentDefines += ShaderDefine(define, true)
                fragmentDefines += ShaderDefine(invertDefine, property.invert)
                textures.add(TextureBind.FramebufferRef(
                    textureName,
                    owner.factory.sampler,
                    property.framebufferTextureName
                ))
            }
            is Material.Property.FromValue -> {
                // With fromStateAs set, the uniform is looked up in each render state and falls
                // back to the converted fixed value.
                if (property.fromStateAs != null) {
                    uniforms.add(UniformBind.Data(
                        name, UniformFromStateOrValue(property, converter)
                    ))
                } else {
                    // Otherwise the value is converted once now; a converter result that is not
                    // UniformData throws ClassCastException.
                    uniforms.add(UniformBind.Data(name, converter(property.value) as UniformData?))
                }
            }
            is Material.Property.FromBlending<*> -> {
                // Blended properties are rendered into a texture first and then bound like a texture property
                blendingConverter(property)?.let {
                    // If the blender returns null, nothing is bound; otherwise the recursive call
                    // takes the FromTexture branch and keeps the invert flag, so it goes only one
                    // level deep.
                    invoke(name, Material.Property.FromTexture(it as Texture, property.invert),converter, blendingConverter)
                }
            }
        }
    }
}
