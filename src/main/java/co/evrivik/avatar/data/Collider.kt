/*
 * Holds a serializable collider: sphere list plus integer indices into it, connected by a topology
 * that defaults to LINE_LIST.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * Indices refer to positions in spheres, but the constructor does not check that they are in
 * range.
 */
@Serializable
class Collider(
    @JsonSchema.Description("List of collider spheres.")
    val spheres: List<ColliderSphere>,
    @JsonSchema.Description("List of indices to the above array that connect the spheres into a sphere mesh.")
    val indices: List<Int>,
    val topology: ColliderTopology = ColliderTopology.LINE_LIST
)
