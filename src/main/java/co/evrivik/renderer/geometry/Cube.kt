/*
 * Builds a cube spanning 0 to 1 on each axis as 24 vertices. Each face gets its own four vertices
 * so that it can carry its own normal and texture coordinates. The vertex data is computed once in
 * the object and exposed either interleaved or as separate named streams. Both forms share one
 * index array of two triangles per face.
 */
package co.evrivik.renderer.geometry

import co.evrivik.functional.Try
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.math.flatten
import co.evrivik.renderer.Device
import co.evrivik.renderer.Geometry
import co.evrivik.renderer.VertexAttribute
import co.evrivik.renderer.VertexStream

object Cube {
    /**
     * Square corners in winding order, reused for every face and again as texture coordinates.
     */
    private val pos = arrayOf(
        Vec2(-1.0, -1.0),
        Vec2(1.0, -1.0),
        Vec2(1.0, 1.0),
        Vec2(-1.0, 1.0)
    )
    private val norm = arrayOf(
        Vec3(1.0, 0.0, 0.0),
        Vec3(0.0, 1.0, 0.0),
        Vec3(0.0, 0.0, 1.0),
        Vec3(-1.0, 0.0, 0.0),
        Vec3(0.0, -1.0, 0.0),
        Vec3(0.0, 0.0, -1.0)
    )
    /**
     * Only one component of each normal is non-zero, so only one term survives. For n = (0,0,-1)
     * and p = (1,-1), skew = (-1,1,-1), which gives position (0,1,0) and texcoord (1,0).
     */
    private val vertices = norm.flatMap { n ->
        pos.map { p ->
            // Lift the 2D corner onto the face whose axis the normal points along
            val skew = Vec3(1f, p.x, p.y) * n.x + Vec3(p.x, 1f, p.y) * n.y + p.withZ(1f) * n.z
            // We get 3 + 3 + 2 floats per vertex here
            Triple((skew + 1.0) * 0.5 /* Position */, n /* Normal */, (p + 1.0) * 0.5 /* Texcoord */)
        }
    }
    /**
     * Interleaves 8 floats per vertex, 192 in all, in the same order the packed attributes declare
     * them.
     */
    private val packedStream = vertices.flatMap { (p, n, t) ->
        listOf(p.floatArray(), n.floatArray(), t.floatArray())
    }.flatten()
    /**
     * The separate streams hold 72, 72 and 48 floats for the same 24 vertices.
     */
    private val positionStream = vertices.map { (p, _) -> p.floatArray() }.flatten()
    private val normalStream = vertices.map { (_, n) -> n.floatArray() }.flatten()
    private val texcoordStream = vertices.map { (_, _, t) -> t.floatArray() }.flatten()
    /**
     * Face i owns vertices 4i to 4i+3. For example, face 2 gives 8,9,10 and 8,10,11, for 36
     * indices in all.
     */
    private val indices = (0..5).flatMap { i ->
        val j = i * 4
        listOf(j, j + 1, j + 2, j, j + 2, j + 3)
    }.toIntArray()

    fun packed(device: Device,
               positionName: String = "position",
               normalName: String = "normal",
               texcoordName: String = "texcoord"): Try<Geometry> {
        return device.createGeometry(
            vertexStreams = listOf(
                VertexStream(
                    packedStream,
                    arrayOf(
                        VertexAttribute(positionName, 3),
                        VertexAttribute(normalName, 3),
                        VertexAttribute(texcoordName, 2)
                    )
                )
            ),
            indices
        )
    }

    /**
     * A null name drops that stream, and the index array is passed regardless.
     */
    fun streams(device: Device,
                positionName: String? = "position",
                normalName: String? = "normal",
                texcoordName: String? = "texcoord"): Try<Geometry> {
        return device.createGeometry(
            vertexStreams = (positionName?.let {
                listOf(
                    VertexStream(
                        positionStream,
                        arrayOf(
                            VertexAttribute(it, 3)
                        )
                    )
                )
            } ?: emptyList()) + (normalName?.let {
                listOf(
                    VertexStream(
                        normalStream,
                        arrayOf(
                            VertexAttribute(it, 3)
                        )
                    )
                )
            } ?: emptyList()) +
            (texcoordName?.let {
                listOf(
                    VertexStream(
                        texcoordStream,
                        arrayOf(
                            VertexAttribute(it, 2)
                        )
                    )
                )
            } ?: emptyList()),
            indices
        )
    }
}
