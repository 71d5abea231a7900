package co.evrivik.model

import co.evrivik.renderer.Geometry

/**
 * A container to hold references to the data uploaded to the GPU for a mesh, to allow the renderer to access it.
 */
class GpuData(
		val geometry: Geometry,
		val blendshapeData: BlendshapeData?,
		val boneData: BoneData?
)
