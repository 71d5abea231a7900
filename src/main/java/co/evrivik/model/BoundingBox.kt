package co.evrivik.model

import co.evrivik.math.Vec3
import kotlin.math.max
import kotlin.math.min

/**
 * A box with opposite corners min and max.
 */
data class BoundingBox(
		val min: Vec3,
		val max: Vec3
) {
	/** Returns the size of the box along each axis. */
	val size: Vec3 get() = max - min
	/** Returns the center point of the box. */
	val center: Vec3 get() = (max + min) * 0.5F

	companion object {
		/** Returns a BoundingBox bounding the given collection of points.  */
		fun fromPoints(points: Iterable<Vec3>): BoundingBox {
			// Starting at +/- infinity lets the first point set both corners. With no points the
			// box stays inverted: min is +inf and max is -inf.
			var min = Vec3(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
			var max = Vec3(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)
			for (point in points) {
				// A NaN coordinate makes that axis NaN from then on.
				min = Vec3(min(point.x, min.x), min(point.y, min.y), min(point.z, min.z))
				max = Vec3(max(point.x, max.x), max(point.y, max.y), max(point.z, max.z))
			}
			return BoundingBox(min, max)
		}

		/** Returns a BoundingBox bounding the given collection of points.  */
		fun fromFlatPoints(points: FloatArray): BoundingBox {
			val min = floatArrayOf(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
			val max = floatArrayOf(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

			// Trailing floats that don't fill a full point are ignored. For example, 7 floats give
			// 2 points.
			val size = points.size / 3
			for (i in 0 until size) {
				val index = 3 * i
				val x = points[index]
				val y = points[index + 1]
				val z = points[index + 2]

				// Fixed arrays keep allocation out of the loop. A NaN coordinate turns that axis
				// into NaN.
				min[0] = min(min[0], x)
				min[1] = min(min[1], y)
				min[2] = min(min[2], z)

				max[0] = max(max[0], x)
				max[1] = max(max[1], y)
				max[2] = max(max[2], z)
			}

			return BoundingBox(Vec3(min), Vec3(max))
		}

		/** Returns a BoundingBox bounding the given collection of points, adding the given bias term.  */
		fun fromFlatPointsAndOffsets(points: FloatArray, offsets: FloatArray): BoundingBox {
			val min = floatArrayOf(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
			val max = floatArrayOf(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

			val size = points.size / 3
			for (i in 0 until size) {
				val index = 3 * i
				// Each point is shifted by the offset at the same position. offsets must be at
				// least as long as the points read, or indexing throws.
				val x = points[index] + offsets[index]
				val y = points[index + 1] + offsets[index + 1]
				val z = points[index + 2] + offsets[index + 2]

				min[0] = min(min[0], x)
				min[1] = min(min[1], y)
				min[2] = min(min[2], z)

				max[0] = max(max[0], x)
				max[1] = max(max[1], y)
				max[2] = max(max[2], z)
			}

			return BoundingBox(Vec3(min), Vec3(max))
		}
	}
}
