/*
 * Builds PhysicsProperties from a definition. A hinge axis with fewer than three components falls
 * back to Vec3.xAxis. The angle limit is divided by 180, so 90 becomes 0.5. Physics is disabled
 * when any conflicting blendshape appears among the accessory blendshapes.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.PhysicsDefinition
import co.evrivik.math.Vec3
import co.evrivik.model.Joint
import co.evrivik.model.PhysicsProperties

internal fun PhysicsDefinition.convert(accessoryBlendshapes: Set<String>): PhysicsProperties =
    PhysicsProperties(
        joint = hingeAxis?.let {
            Joint.Hinge(
                if (it.size > 2) Vec3(it[0], it[1], it[2]) else Vec3.xAxis,
                angleLimit / 180.0f,
                stiffness
            )
        } ?: Joint.Ball(angleLimit / 180.0f, stiffness),
        gravity = gravity,
        collisionRadius = collisionRadius,
        enabled = enabled && conflictingBlendshapes.none { it in accessoryBlendshapes }
    )
