/*
 * Supplies a uniform for each render state: the state's uniformData entry under the property's
 * fromStateAs key wins, otherwise the property's fixed value is converted.
 */
package co.evrivik.avatar.rendering

import co.evrivik.renderer.UniformData

internal class UniformFromStateOrValue(val property: Material.Property<*>, val converter: (Any?) -> Any?) : (HeadRenderer.State) -> UniformData? {
    override fun invoke(state: HeadRenderer.State): UniformData? {
        // The cast requires a FromValue property; any other subtype throws ClassCastException when
        // invoked.
        @Suppress("UNCHECKED_CAST")
        return (state.uniformData.get((property as Material.Property.FromValue<Any>).fromStateAs) as UniformData?)
            ?: converter(property.value) as UniformData?
    }
}
