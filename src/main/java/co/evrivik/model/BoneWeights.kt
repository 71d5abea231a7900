package co.evrivik.model

import co.evrivik.math.Mat4

/**
 * Bone weights and indices for a single vertex, with an offset matrix.
 */
class BoneWeights(
		/** Specifies the weights that affect this vertex.  */
		val weightValues: FloatArray,
		/** Specifies the indices that affect this vertex.  */
		val weightIndices: IntArray,
		/** The transform that brings this bone into its local coordinate system.  */
		val offsetMatrix: Mat4
)
