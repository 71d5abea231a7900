/*
 * Holds the physics settings for one bone as a serializable value. Every field has a default, and
 * the description annotations document each field in the JSON schema built from this class.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding accepts an object with any keys left out. A missing
 * hingeAxis stays null, and a missing conflictingBlendshapes list becomes empty.
 */
@Serializable
data class PhysicsDefinition(
    @JsonSchema.Description("Gravity applied to this bone.")
    val gravity: Float = 0.001f,
    @JsonSchema.Description("Collision radius in units the accessory is modeled in.")
    val collisionRadius: Float = 0.001f,
    @JsonSchema.Description("Stiffness of the physics joint, 0-1 (nonlinear, 0.2 is already rather stiff).")
    val stiffness: Float = 0f,
    @JsonSchema.Description("Angle limit of the joint, 0-180 degrees.")
    val angleLimit: Float = 180f,
    @JsonSchema.Description("3D axis of the hinge joint. Must be exactly 3 numbers corresponding to X, Y and Z axes when specified.")
    val hingeAxis: List<Float>? = null,
    @JsonSchema.Description("List of blendshapes that, when set by some accessory, disable physics for this bone.")
    val conflictingBlendshapes: List<String> = emptyList(),
    @JsonSchema.Description("Whether physics is enabled for this node.")
    val enabled: Boolean = true,
)
