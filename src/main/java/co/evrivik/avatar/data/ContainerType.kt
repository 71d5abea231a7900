/*
 * Lists the three kinds of container. kotlinx.serialization encodes each one by its constant name,
 * so JSON must spell it in lowercase exactly as declared.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import kotlinx.serialization.Serializable

@Serializable
enum class ContainerType {
    @Description("This container can only contain models.")
    model,

    @Description("This container can only contain material accessories.")
    material,

    @Description("This container can only contain blendhape accessories.")
    blendshape,
}
