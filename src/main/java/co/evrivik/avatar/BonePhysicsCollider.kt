package co.evrivik.avatar

import co.evrivik.math.Mat4
import co.evrivik.math.Vec3
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * A capsule shape (or a truncated cone shape) which can take a range of different physics collision
 * behaviors.
 */
class BonePhysicsCollider(
    /**
     * A point on the central axis of the capsule.
     */
    val center1: Vec3 = Vec3.zero,
    /**
     * Another point on the central axis of the capsule.
     */
    val center2: Vec3 = Vec3.zero,
    /**
     * A point on the surface of the capsule; its distance from [center1] is the first radius.
     */
    val radiusVector1: Vec3 = Vec3.zero,
    /**
     * A point on the surface of the capsule; its distance from [center2] is the second radius.
     */
    val radiusVector2: Vec3 = Vec3.zero,

    /**
     Describes whether particles are constrained to be inside, outside, on the surface of the collider or none.
     */
    val bound: ColliderBound = ColliderBound.OUT,
) {
    /**
     * Radii are recomputed later as distances from the transformed points, so any scaling in mat
     * resizes them as well.
     */
    fun mul(mat: Mat4): BonePhysicsCollider = BonePhysicsCollider(
        center1.xyzw.mul(mat).xyz,
        center2.xyzw.mul(mat).xyz,
        radiusVector1.xyzw.mul(mat).xyz,
        radiusVector2.xyzw.mul(mat).xyz,
        bound,
    )

    /**
     * Adjusts particle position in respect of this collider and the specified radius.
     */
    fun collide(particlePosition: Vec3, particleRadius: Float): Vec3 {
        // NONE returns the position untouched, and SURFACE ignores particleRadius.
        return when (bound) {
            ColliderBound.NONE -> {
                particlePosition
            }
            ColliderBound.IN -> {
                insideRoundCone(particlePosition, particleRadius)
            }
            ColliderBound.OUT -> {
                outsideRoundCone(particlePosition, particleRadius)
            }
            ColliderBound.SURFACE -> {
                surfaceRoundCone(particlePosition)
            }
        }
    }

    /**
     * Projects the particle onto the surface: a sphere of radius r at center1 and one of radius y
     * at center2, joined by their common tangent cone.
     */
    private fun surfaceRoundCone(particlePosition: Vec3): Vec3 {
        val r1 = particlePosition - center1
        val r2 = particlePosition - center2

        val center1ToParticleDist = r1.length()
        val center2ToParticleDist = r2.length()

        val e1 = r1 / center1ToParticleDist
        val e2 = r2 / center2ToParticleDist

        val radiusVector1Local = radiusVector1 - center1
        val radiusVector2Local = radiusVector2 - center2

        val axis = center1 - center2
        val axisLength = axis.length()

        // Cross products leave the part of r2 perpendicular to the axis, so e points from the axis
        // toward the particle.
        val e = axis.cross(r2).cross(axis).normalized(Vec3.zero)
        val r = radiusVector1Local.length()
        val y = radiusVector2Local.length()

        // Centers closer than eps are treated as one sphere of the mean radius.
        if (axisLength < eps) {
            return center1 + (e1 * (r + y)) / 2f
        }

        val rSquared = r * r
        val rMinusY = r - y
        // x1 and x2 are the axial offsets of the tangent circles toward center2, each radius times
        // (r - y) / axisLength. With equal radii the division by rMinusY gives infinity, so x1 is
        // 0. For r = 2, y = 1 and axisLength = 4, x1 = 0.5 and x2 = 0.25.
        val x1 = rSquared / (axisLength + (y * axisLength) / rMinusY)
        val x2 = (rMinusY * y) / axisLength

        // Since x1 / r is (r - y) / axisLength, this cosine test finds particles beyond the first
        // tangent circle, where the first sphere is the nearest surface.
        if ((axis / axisLength).dot(e1) > -x1 / r) {
            return center1 + e1 * r
        } else if ((axis / axisLength).dot(e2) < -x2 / y) {
            return center2 + e2 * y
        } else {
            // Distances of the two tangent circles from the axis.
            val z1 = sqrt(rSquared - x1 * x1)
            val z2 = sqrt(y * y - x2 * x2)

            val p1 = center1 - (axis * x1) / axisLength
            val p2 = center2 - (axis * x2) / axisLength

            val s1 = p1 + e * z1
            val s2 = p2 + e * z2

            val sEdge = (s2 - s1).normalized(Vec3.zero)

            // Projection onto the infinite tangent line through s1 and s2, not clamped between
            // them.
            return s1 + sEdge * sEdge.dot(particlePosition - s1)
        }
    }

    /**
     * Bounds particle position to be outside of the specified capsule shape (or a truncated cone shape).
     */
    private fun outsideRoundCone(particlePosition: Vec3, particleRadius: Float): Vec3 {
        val r1 = particlePosition - center1
        val r2 = particlePosition - center2

        val center1ToParticleDist = r1.length()
        val center2ToParticleDist = r2.length()

        val e1 = r1 / center1ToParticleDist
        val e2 = r2 / center2ToParticleDist

        val radiusVector1Local = radiusVector1 - center1
        val radiusVector2Local = radiusVector2 - center2

        val axis = center1 - center2
        val axisLength = axis.length()

        val r = radiusVector1Local.length()
        val y = radiusVector2Local.length()

        val rSquared = r * r
        val rMinusY = r - y
        val x1 = rSquared / (axisLength + (y * axisLength) / rMinusY)
        val x2 = (rMinusY * y) / axisLength

        // A near-zero axis is treated as one sphere of the larger radius, grown by particleRadius.
        // The x1 and x2 values computed above are not used in this branch. As below, a particle
        // exactly at the center is left in place.
        if (axisLength < eps) {
            val r0 = max(r, y) + particleRadius
            if (center1ToParticleDist > 0 && center1ToParticleDist < r0) {
                return center1 + e1 * r0
            }
        } else if ((axis / axisLength).dot(e1) > -x1 / r) {
            // A particle exactly at the center has no direction to push along, so it is left in
            // place.
            if (center1ToParticleDist > 0) {
                val r0 = r + particleRadius
                if (center1ToParticleDist < r0) {
                    return center1 + e1 * r0
                }
            }
        } else if ((axis / axisLength).dot(e2) < -x2 / y) {
            if (center2ToParticleDist > 0) {
                val r0 = y + particleRadius
                if (center2ToParticleDist < r0) {
                    return center2 + e2 * r0
                }
            }
        } else {
            val z1 = sqrt(rSquared - x1 * x1)
            val z2 = sqrt(y * y - x2 * x2)

            val p1 = center1 - (axis * x1) / axisLength
            val p2 = center2 - (axis * x2) / axisLength

            val e = axis.cross(r2).cross(axis).normalized(Vec3.zero)

            val s1 = p1 + e * z1
            val s2 = p2 + e * z2

            val sEdge = (s2 - s1).normalized(Vec3.zero)
            val s = s1 + sEdge * sEdge.dot(particlePosition - s1)

            val sp = particlePosition - s

            val d = sp.length()

            // On the tangent line itself n is undefined, so the particle stays put.
            if (d > eps) {
                val n = sp / d
                // n points from the tangent line to the particle. A non-positive e.dot(sp) means
                // the particle is on the axis side, inside the shape, so it is moved
                // particleRadius beyond the surface.
                if (e.dot(sp) <= 0f) {
                    return s - n * particleRadius
                } else {
                    // e runs along the off-axis part of r2, so e.dot(r2) is never negative and k
                    // is 1 or 0.
                    val k = sign(e.dot(r2))
                    if (d * k < k * particleRadius) {
                        return s + n * (k * particleRadius)
                    }
                }
            }
        }

        return particlePosition
    }

    /**
     * Bounds particle position to be inside the specified capsule shape (or a truncated cone shape).
     */
    private fun insideRoundCone(particlePosition: Vec3, particleRadius: Float): Vec3 {
        val r1 = particlePosition - center1
        val r2 = particlePosition - center2

        val center1ToParticleDist = r1.length()
        val center2ToParticleDist = r2.length()

        val e1 = r1 / center1ToParticleDist
        val e2 = r2 / center2ToParticleDist

        val radiusVector1Local = radiusVector1 - center1
        val radiusVector2Local = radiusVector2 - center2

        val axis = center1 - center2
        val axisLength = axis.length()

        val r = radiusVector1Local.length()
        val y = radiusVector2Local.length()

        val rSquared = r * r
        val rMinusY = r - y
        val x1 = rSquared / (axisLength + (y * axisLength) / rMinusY)
        val x2 = (rMinusY * y) / axisLength

        if (axisLength < eps) {
            // Inside bounds use the smaller radius for a near-zero axis.
            val r0 = min(r, y) - particleRadius
            if (center1ToParticleDist > r0) {
                return center1 + e1 * r0
            }
        } else if ((axis / axisLength).dot(e1) > -x1 / r) {
            if (center1ToParticleDist > 0) {
                val r0 = r - particleRadius
                if (center1ToParticleDist > r0) {
                    return center1 + e1 * r0
                }
            }
        } else if ((axis / axisLength).dot(e2) < -x2 / y) {
            if (center2ToParticleDist > 0) {
                val r0 = y - particleRadius
                if (center2ToParticleDist > r0) {
                    return center2 + e2 * r0
                }
            }
        } else {
            val z1 = sqrt(rSquared - x1 * x1)
            val z2 = sqrt(y * y - x2 * x2)

            val p1 = center1 - (axis * x1) / axisLength
            val p2 = center2 - (axis * x2) / axisLength

            val e = axis.cross(r2).cross(axis).normalized(Vec3.zero)

            val s1 = p1 + e * z1
            val s2 = p2 + e * z2

            val sEdge = (s2 - s1).normalized(Vec3.zero)
            val s = s1 + sEdge * sEdge.dot(particlePosition - s1)

            val sp = particlePosition - s

            val d = sp.length()

            if (d > eps) {
                val n = sp / d
                // This mirrors the outside test: on the far side of the line from the axis the
                // particle is outside, so it is pulled particleRadius in.
                if (e.dot(sp) >= 0f) {
                    return s - n * particleRadius
                } else {
                    val k = sign(e.dot(r2))
                    if (d * k < k * particleRadius) {
                        return s + n * (k * particleRadius)
                    }
                }
            }
        }

        return particlePosition
    }
}
