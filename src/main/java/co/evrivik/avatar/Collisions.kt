package co.evrivik.avatar

import co.evrivik.math.Vec3
import kotlin.math.max

/**
 * Axes shorter than this count as a single sphere, and particles closer than this to the tangent
 * line are left in place.
 */
const val eps = 0.0001f

/**
 * Constructs a collider around a buffered line.
 */
fun fromBufferedLine(
    center1: Vec3,
    radius1: Float,
    center2: Vec3,
    radius2: Float,
    bound: ColliderBound = ColliderBound.OUT,
): BonePhysicsCollider = BonePhysicsCollider(
    center1 = center1,
    center2 = center2,
    radiusVector1 = center1 + Vec3.zAxis * radius1,
    radiusVector2 = center2 + Vec3.zAxis * radius2,
    bound = bound,
)

/**
 * Constructs a collider inside a bounding box.
 *
 * The resulting collider is a line segment that fits just inside the specified bounding box along its longest
 * axis.
 */
fun fromBoundingBox(
    boundingBoxCenter: Vec3,
    boundingBoxSize: Vec3,
    bound: ColliderBound = ColliderBound.OUT,
): BonePhysicsCollider =
    when {
        // The longest side becomes the axis. Ties go to y first, then x, so a cube gets a vertical
        // axis.
        boundingBoxSize.y >= max(boundingBoxSize.x, boundingBoxSize.z) -> {
            // e3 picks the smaller of the two remaining sides, and half of it becomes the radius.
            val e3 = if (boundingBoxSize.x > boundingBoxSize.z) {
                Vec3.zAxis
            } else {
                Vec3.xAxis
            }

            val r = boundingBoxSize * .5f * e3

            // For size (2, 10, 4), r = (1, 0, 0) and dr = 4, so the centers sit at y ± 4 and the
            // capsule's ends at y ± 5. The clamp keeps c1 from passing below c2.
            val dr = max((boundingBoxSize.y - 2f * r.length()) / 2f, 0f)

            val c1 = boundingBoxCenter.withY(boundingBoxCenter.y + dr)
            val c2 = boundingBoxCenter.withY(boundingBoxCenter.y - dr)

            // Both ends share r, so the radii are equal and the shape is a capsule.
            BonePhysicsCollider(
                center1 = c1,
                center2 = c2,
                radiusVector1 = c1 + r,
                radiusVector2 = c2 + r,
                bound = bound,
            )
        }

        boundingBoxSize.x >= max(boundingBoxSize.y, boundingBoxSize.z) -> {
            val e3 = if (boundingBoxSize.y > boundingBoxSize.z) {
                Vec3.zAxis
            } else {
                Vec3.yAxis
            }

            val r = boundingBoxSize * .5f * e3

            val dr = max((boundingBoxSize.x - 2f * r.length()) / 2f, 0f)

            val c1 = boundingBoxCenter.withX(boundingBoxCenter.x + dr)
            val c2 = boundingBoxCenter.withX(boundingBoxCenter.x - dr)

            BonePhysicsCollider(
                center1 = c1,
                center2 = c2,
                radiusVector1 = c1 + r,
                radiusVector2 = c2 + r,
                bound = bound,
            )
        }

        else -> {
            val e3 = if (boundingBoxSize.x > boundingBoxSize.y) {
                Vec3.yAxis
            } else {
                Vec3.xAxis
            }

            val r = boundingBoxSize * .5f * e3

            val dr = max((boundingBoxSize.z - 2f * r.length()) / 2f, 0f)

            val c1 = boundingBoxCenter.withZ(boundingBoxCenter.z + dr)
            val c2 = boundingBoxCenter.withZ(boundingBoxCenter.z - dr)

            BonePhysicsCollider(
                center1 = c1,
                center2 = c2,
                radiusVector1 = c1 + r,
                radiusVector2 = c2 + r,
                bound = bound,
            )
        }
    }
