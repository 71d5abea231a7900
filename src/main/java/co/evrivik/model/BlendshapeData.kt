package co.evrivik.model

import co.evrivik.renderer.Texture

/**
 * Texcoord keys and the texcoord texture are optional. Vertex and normal offset textures are
 * always required.
 */
class BlendshapeData(
		val keys: Collection<String>,
		/** A list of keys for texcoords, or null.  */
		val texcoordKeys: Collection<String>?,
		/** The texture for blendshape offsets for each vertex.  */
		val blendshapeVertices: Texture,
		/** The texture for blendshape normal offsets for each vertex.  */
		val blendshapeNormals: Texture,
		/** The texture for blendshape texcoord offsets for each mesh vertex.  */
		val blendshapeTexcoords: Texture?
)
