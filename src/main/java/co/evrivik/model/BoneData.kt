package co.evrivik.model

import co.evrivik.math.Mat4
import co.evrivik.renderer.Texture

/**
 * Groups the bone keys with the bone transform texture and the offset matrices.
 */
class BoneData(
		val keys: Collection<String>,
		/** The texture for the skeletal bone transforms.  */
		val bonesTexture: Texture,
		/** Each bone's transform that brings it into its local coordinate system.  */
		val offsetMatrices: Iterable<Mat4>
)
