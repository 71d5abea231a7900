/*
 * Precomputes, from a model's mesh, how one bone adjustment reacts to blendshapes: each
 * blendshape's xyz triple at the vertex nearest a UV point, and the ratio of each named
 * blendshape's bounds size to the base size. Both maps are built once at construction and leave
 * out blendshapes with no effect.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.BoneBlendshapeAdjustment
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.model.ModelGeometry

class LoadedBoneBlendshapeAdjustment(
  val adjustment: BoneBlendshapeAdjustment,
  model: ModelGeometry) {

  companion object {
    /**
     * Scans the first texture-coordinate set with a stride of three floats per vertex (u, v, and
     * an ignored third) and compares squared distances. The strict less-than keeps the lowest
     * index on ties. Returns null when there is no set or it holds fewer than three floats.
     */
    fun findIndexByUv(uv: Vec2, geometry: ModelGeometry): Int? {
      // for now, just return the vertex with the closest uv coordinate
      val textureCoordinates = geometry.mesh.vertexData.textureCoordinates
      if (textureCoordinates.size == 0) {
        return null
      }
      var bestIndex: Int? = null
      var bestLength = Float.POSITIVE_INFINITY

      val uvX = uv.x
      val uvY = uv.y
      val coordinates = textureCoordinates[0]
      val vertexCount = coordinates.size / 3
      for (i in 0 until vertexCount) {
        val u = coordinates[i * 3]
        val v = coordinates[i * 3 + 1]
        val len2 = (uvX - u) * (uvX - u) + (uvY - v) * (uvY - v)
        if (len2 < bestLength) {
          bestLength = len2
          bestIndex = i
        }
      }

      return bestIndex
    }
  }

  val targetBoneName = adjustment.boneName

  val offsetsPerBlendshape: Map<String, Vec3> = run {
    val result = HashMap<String, Vec3>()

    // Exactly two UV components are required; otherwise the map stays empty.
    if (adjustment.uv.size == 2) {
      // First, find the vertex closest to given UV position.
      val uvV = Vec2(adjustment.uv[0], adjustment.uv[1])

      val index = findIndexByUv(uvV, model)
      if (index != null) {
        model.mesh.blendshapes.forEach { (name, data) ->
          val v = Vec3(data.vertices[index * 3],
              data.vertices[index * 3 + 1],
              data.vertices[index * 3 + 2])
          // Near-zero triples are skipped, so only blendshapes that move this vertex appear.
          if (v.length() > 1E-9) {
            result[name] = v
          }
        }
      }
    }

    result
  }

  val scalePerBlendshape: Map<String, Vec3> = run {
    val result = HashMap<String, Vec3>()

    val bounds = model.mesh.vertexData.vertexBounds
    adjustment.scaleWithBlendshapes.forEach { blendshapeName ->
      model.mesh.blendshapes[blendshapeName]?.let { vertexData ->
        vertexData.vertexBounds?.let { blendshapeBounds ->
          if ((bounds.size - blendshapeBounds.size).length() > 1E-9) {
            result[blendshapeName] = blendshapeBounds.size / bounds.size
          }
        }
      }
    }
    result
  }
}
