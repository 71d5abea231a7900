/*
 * Ties a uniform name to a source built from a value of type T, either a shared buffer or raw
 * data.
 */
package co.evrivik.renderer

sealed class UniformBind<in T>(val name: String) {
    class Buffer<T>(name: String, val buffer: (T) -> UniformBuffer) : UniformBind<T>(name) {
        /**
         * Wraps a fixed buffer in a function that ignores its argument.
         */
        constructor(name: String, buffer: UniformBuffer): this(name, { _: T -> buffer })
    }
    class Data<T>(name: String, val data: (T) -> UniformData) : UniformBind<T>(name) {
        constructor(name: String, data: UniformData): this(name, { _: T -> data })
    }
}
