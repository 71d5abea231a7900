/*
 * Joint constraint kinds, each with an angle limit and stiffness; Hinge also fixes a rotation
 * axis.
 */
package co.evrivik.model

import co.evrivik.math.Vec3

sealed class Joint {
    abstract val angleLimit: Float
    abstract val stiffness: Float

    data class Hinge(
            val axis: Vec3,
            override val angleLimit: Float,
            override val stiffness: Float
    ) : Joint()

    data class Ball(
        override val angleLimit: Float,
        override val stiffness: Float
    ) : Joint()
}
