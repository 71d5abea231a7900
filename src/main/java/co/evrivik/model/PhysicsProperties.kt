/*
 * Groups one joint's physics settings: gravity, collision radius and an on/off flag.
 */
package co.evrivik.model

data class PhysicsProperties(
    val joint: Joint,
    val gravity: Float,
    val collisionRadius: Float,
    val enabled: Boolean
)
