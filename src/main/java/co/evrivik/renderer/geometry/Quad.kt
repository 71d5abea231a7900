/*
 * Provides a square spanning -1 to 1 with texture coordinates from 0 to 1. It uses four vertices
 * drawn as two indexed triangles. The same corners are available either interleaved or as separate
 * position and texcoord streams.
 */
package co.evrivik.renderer.geometry

import co.evrivik.functional.Try
import co.evrivik.renderer.Device
import co.evrivik.renderer.Geometry
import co.evrivik.renderer.VertexAttribute
import co.evrivik.renderer.VertexStream

object Quad {
    private val positionStream = floatArrayOf(
        -1f, -1f, // Bottom left
        -1f, 1f, // Top left
        1f, 1f, // Top right
        1f, -1f // Bottom right
    )

    private val texcoordStream = floatArrayOf(
        0f, 0f, // Bottom left
        0f, 1f, // Top left
        1f, 1f, // Top right
        1f, 0f // Bottom right
    )

    /**
     * Each row is x, y, u, v. The rows must follow the corner order of the separate arrays, since
     * both layouts use the same indices.
     */
    private val packedStream = floatArrayOf(
        -1f, -1f, 0f, 0f,
        -1f, 1f, 0f, 1f,
        1f, 1f, 1f, 1f,
        1f, -1f, 1f, 0f,
    )

    /**
     * The two triangles share corners 0 and 2 along the diagonal.
     */
    private val indices = intArrayOf(
        0, 1, 2, // Top left triangle
        2, 3, 0 // Bottom right triangle
    )

    /** Create an interleaved geometry with per-vertex position and texture coordinates */
    fun packed(device: Device,
               positionName: String = "position",
               texcoordName: String = "texcoord"): Try<Geometry> {
        // Two 2-float attributes give a stride of 4 floats, matching the rows of packedStream.
        return device.createGeometry(
            vertexStreams = listOf(
                VertexStream(
                    packedStream,
                    arrayOf(
                        VertexAttribute(positionName, 2),
                        VertexAttribute(texcoordName, 2)
                    )
                )
            ),
            indices
        )
    }

    /** Create a geometry with separate per-vertex position and texture streams */
    fun streams(device: Device,
                positionName: String? = "position",
                texcoordName: String? = "texcoord"): Try<Geometry> {
        // Passing null for a name omits that stream. With both names null the list is empty and
        // only the indices are passed.
        return device.createGeometry(
            vertexStreams = (positionName?.let {
                listOf(
                    VertexStream(
                        positionStream,
                        arrayOf(
                            VertexAttribute(it, 2)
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
