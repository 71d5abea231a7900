/*
 * Holds the position, rotation and scale keyframes that animate the node named nodeName.
 */
package co.evrivik.model

import co.evrivik.math.Animator
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3

class NodeAnimation(
    val nodeName: String,
    val positionKeys: Iterable<Animator.Key<Vec3>>,
    val rotationKeys: Iterable<Animator.Key<Quaternion>>,
    val scaleKeys: Iterable<Animator.Key<Vec3>>
)
