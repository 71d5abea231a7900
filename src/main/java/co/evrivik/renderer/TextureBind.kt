/*
 * Describes what to attach to a named sampler uniform, with an optional sampler. It is either a
 * texture resolved from a context value of type T, or a framebuffer identified by name.
 */
package co.evrivik.renderer

/**
 * T is contravariant, so FramebufferRef, typed with Any, is usable wherever any TextureBind<T> is
 * expected.
 */
sealed class TextureBind<in T>(val name: String, val sampler: Sampler?) {
    class TextureRef<T>(
        name: String,
        sampler: Sampler?,
        val texture: (T) -> Texture) : TextureBind<T>(name, sampler) {
        /**
         * A fixed texture is wrapped in a lambda that ignores its argument.
         */
        constructor(name: String, sampler: Sampler?, texture: Texture)
                : this(name, sampler, { texture })
        constructor(name: String, texture: (T) -> Texture)
                : this(name, null, texture)
        constructor(name: String, texture: Texture)
                : this(name, null, { texture })
    }
    class FramebufferRef(
        name: String,
        sampler: Sampler?,
        val framebufferName: String) : TextureBind<Any>(name, sampler) {
        constructor(name: String, framebufferName: String)
                : this(name, null, framebufferName)
    }
}
