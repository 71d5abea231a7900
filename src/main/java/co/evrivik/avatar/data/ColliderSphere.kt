/*
 * Serializable sphere collider: a flat [x, y, z, radius] float list and the bone name it follows.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Arrays.Description
import kotlinx.serialization.Serializable

@Serializable
class ColliderSphere(
    @Description(["Centre and radius of the sphere in [x, y, z, radius] order. Must contain exactly 4 numbers."])
    val sphere: List<Float>,
    @Description(["Bone that the sphere should be transformed by."])
    val bone: String
)
