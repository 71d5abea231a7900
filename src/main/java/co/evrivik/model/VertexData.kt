package co.evrivik.model

/** Vertex Data */
class VertexData(
    val vertices: FloatArray,
    val normals: FloatArray,
    val textureCoordinates: Array<FloatArray>,
    val tangents: FloatArray?,
    val bitangents: FloatArray?,
    val vertexBounds: BoundingBox,
)
