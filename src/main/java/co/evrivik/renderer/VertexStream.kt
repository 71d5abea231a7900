/*
 * Bundles interleaved vertex floats with a stride and the attributes laid out in them.
 * Constructors that take no stride derive it from the attributes.
 */
package co.evrivik.renderer

class VertexStream(val vertexData: FloatArray, val strideInFloats: Int, val vertexAttributes: Iterable<VertexAttribute>) {

    constructor(vertexData: FloatArray, vararg vertexAttributes: VertexAttribute): this(vertexData, vertexAttributes.asIterable())
    constructor(
        vertexData: FloatArray,
        strideInFloats: Int,
        vararg vertexAttributes: VertexAttribute
    ) : this(vertexData, strideInFloats, vertexAttributes.asIterable())

    /**
     * The stride is the sum of attribute dimensions, so a position of 3 plus a texture coordinate
     * of 2 gives 5 floats.
     */
    constructor(vertexData: FloatArray, vertexAttributes: Iterable<VertexAttribute>)
            : this(vertexData, vertexAttributes.sumOf { x -> x.dimension }, vertexAttributes)
}

/** A VertexStream with its attributes handed over as an array (a vararg takes no bare array). */
fun VertexStream(vertexData: FloatArray, vertexAttributes: Array<out VertexAttribute>) = VertexStream(vertexData, *vertexAttributes)
