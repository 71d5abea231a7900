/*
 * Turns one mesh's vertex, blendshape and bone-weight arrays into GPU resources through a Device.
 * toGpuData builds the vertex geometry first. It then builds optional layered blendshape textures
 * for positions, normals and texcoords, and an optional bone-weight texture, and bundles
 * everything into GpuData. Each vertex gets extra attributes that point into those textures: an
 * integer texel coordinate into every blendshape layer, and a start offset into the bone pairs.
 * The shared grid size fields and boneDataPair keep the geometry attributes and the textures laid
 * out alike.
 */
package co.evrivik.model

import co.evrivik.functional.Try
import co.evrivik.functional.flazy
import co.evrivik.image.Image
import co.evrivik.image.ImageList
import co.evrivik.image.PixelComponents
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.math.flatten
import co.evrivik.renderer.Device
import co.evrivik.renderer.Geometry
import co.evrivik.renderer.Texture
import co.evrivik.renderer.VertexAttribute
import co.evrivik.renderer.VertexStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ModelMesh(
    val name: String,
    val indices: IntArray,
    val vertexData: VertexData,
    val blendshapes: Map<String, VertexData>,
    val boneWeights: Map<String, BoneWeights>,
    device: Device
) {
    public companion object {
        /**
         * Caps the (bone, weight) pairs stored per vertex in boneData; extra weights are dropped
         * and logged.
         */
        const val MAX_BONES = 32

        /**
         * Joins the names with a colon, so mesh "Face" and shape "Smile" give "Face:Smile".
         */
        fun fullBlendshapeName(meshName: String, blendShape: String): String =
            "$meshName:$blendShape"
    }

    /**
     * Positions hold three floats per vertex, so 30 floats give 10 vertices.
     */
    private val vertexCount = vertexData.vertices.size / 3
    /**
     * Height is floor(sqrt(n)) and width is n / height + 1, so the grid covers n texels; for 10
     * vertices, height 3 and width 4 give 12.
     */
    private val blendshapeTextureHeight = sqrt(vertexCount.toDouble()).toInt()
    private val blendshapeTextureWidth = vertexCount / blendshapeTextureHeight + 1

    /**
     * Built from toGpuData through flazy; the device constructor parameter is captured by this
     * lambda.
     */
    val gpuData by flazy { toGpuData(device) }

    private fun toGeometry(
        device: Device,
        positionName: String = "position",
        normalName: String = "normal",
        texcoordName: String = "texcoord",
        blendshapeCoordName: String = "bsTexcoord",
        bonesCoordName: String = "bonesTexcoord"
    ): Try<Geometry> {
        val streams = ArrayList<VertexStream>()
        streams += VertexStream(
            vertexData.vertices, VertexAttribute(positionName, 3)
        )

        streams += VertexStream(
            vertexData.normals, VertexAttribute(normalName, 3)
        )

        // Texcoords are stored three per vertex and cut to two. A single set is named
        // texcoordName, several sets get their index appended (texcoord0, texcoord1), and no sets
        // add no stream.
        if (vertexData.textureCoordinates.size == 1) {
            streams += VertexStream(
                padArray(vertexData.textureCoordinates[0], 3, 2, 1f),
                VertexAttribute(texcoordName, 2)
            )
        } else {
            vertexData.textureCoordinates.forEachIndexed { index, texcoords ->
                streams += VertexStream(
                    padArray(texcoords, 3, 2, 1f),
                    VertexAttribute(texcoordName + index, 2)
                )
            }
        }

        // Vertex i gets texel (i % width, i / width); with width 4, vertex 9 samples (1, 2) in
        // every blendshape layer.
        if (blendshapes.isNotEmpty()) {
            // Create a blendshape texture coordinate to sample from.
            streams += VertexStream(
                (0 until vertexCount).map { floatArrayOf((it % blendshapeTextureWidth).toFloat(), (it / blendshapeTextureWidth).toFloat()) }
                    .flatten(), VertexAttribute(blendshapeCoordName, 2)
            )
        }

        // Each vertex's value is the index of its first (bone, weight) pair in the bones texture.
        if (boneWeights.isNotEmpty()) {
            streams += VertexStream(
                boneDataPair.first, VertexAttribute(bonesCoordName, 1)
            )
        }

        return device.createGeometry(streams, indices)
    }

    /**
     * Reshapes interleaved elements from inputStride to outputStride floats. The first min of the
     * two strides are copied and any extra slots get padValue, so xyz with output 4 becomes xyz1
     * and with output 2 becomes xy.
     */
    private fun padArray(
        array: FloatArray,
        inputStride: Int,
        outputStride: Int,
        padValue: Float
    ): FloatArray {
        // A size that is not divisible by inputStride only warns; the integer division below drops
        // the partial last element.
        if (array.size % inputStride != 0) {
            println("[WARNING] Mesh.padArray: array size ${array.size} is not a multiple of inputStride $inputStride")
        }
        val vertexCount = array.size / inputStride
        val output = FloatArray(vertexCount * outputStride)
        repeat(vertexCount) { i ->
            repeat(minOf(inputStride, outputStride)) { j ->
                output[i * outputStride + j] = array[i * inputStride + j]
            }
            // When outputStride is smaller, this count is negative and the body runs zero times.
            repeat(outputStride - inputStride) { j ->
                output[i * outputStride + inputStride + j] = padValue
            }
        }
        return output
    }

    /**
     * Only blendshapes that carry texture coordinates get a texcoord layer, so that texture's
     * layer order follows this filtered map.
     */
    private val texcoordBlendshapes by flazy {
        blendshapes.filterValues { bs -> bs.textureCoordinates.isNotEmpty() }
    }

    /**
     * Builds one float layer per map value in iteration order, so layer k matches the k-th key
     * that toGpuData passes on; each layer is padded from inputStride to the pixel component
     * count.
     */
    private fun blendshapeTexture(
        device: Device,
        blendshapes: Map<String, VertexData>,
        inputStride: Int,
        pixelComponents: PixelComponents,
        extractor: (VertexData) -> FloatArray
    ): Try<Texture> {
        val width = blendshapeTextureWidth
        val height = blendshapeTextureHeight
        val rawData = ImageList.RawFloat(width, height, blendshapes.values.map {
            padArray(
                extractor(it), inputStride, pixelComponents.count, 1f
            )
        }, pixelComponents)

        return device.createTexture(rawData, false)
    }

    private fun blendshapeVertices(device: Device): Try<Texture> =
        blendshapeTexture(device, blendshapes, 3, PixelComponents.RGBA) { it.vertices }

    private fun blendshapeNormals(device: Device): Try<Texture> =
        blendshapeTexture(device, blendshapes, 3, PixelComponents.RGBA) { it.normals }

    /**
     * Try catches exceptions thrown while extracting and padding the layers, and flatMap merges
     * them with the Try from createTexture.
     */
    private fun blendshapeTexcoords(device: Device): Try<Texture> = Try {
        blendshapeTexture(
            device, texcoordBlendshapes, 3, PixelComponents.RG
        ) { it.textureCoordinates[0] }
    }.flatMap { it }

    /**
     * Read by both toGeometry (offsets) and bonesTexture (pairs), which must describe the same
     * layout.
     */
    private val boneDataPair by flazy {
        boneData()
    }

    /**
     * Returns per-vertex start offsets and one flat list of (boneIndex, weight) pairs, with each
     * vertex's slice ending in a (-1, 0) terminator.
     */
    private fun boneData(): Pair<FloatArray, FloatArray> {
        // Not 100% efficient because we reiterate over all the indices, but only by a small amount
        val boneWeightsPerVertex = IntArray(vertexCount) { 0 }
        // The first pass counts two floats per in-range weight to size each vertex's slice.
        boneWeights.values.forEach { bone ->
            bone.weightIndices.forEach {
                if (it in 0..<vertexCount) {
                    boneWeightsPerVertex[it] += 2
                }
            }
        }
        val vertices: Array<FloatArray> = Array(vertexCount) { FloatArray(0) }
        var countTooBig = 0
        repeat(vertexCount) { vertex ->
            if (boneWeightsPerVertex[vertex] > 2 * MAX_BONES) {
                countTooBig++
            }
            // A slice holds min(count, 2 × MAX_BONES) floats, at least one pair, plus the
            // terminator: 3 weights give 8 floats, none give 4, and 40 give 66.
            vertices[vertex] = FloatArray(max(2, min(boneWeightsPerVertex[vertex], 2 * MAX_BONES)) + 2)
            // A vertex with no weights keeps bone 0 at weight 1.
            vertices[vertex][0] = 0f
            vertices[vertex][1] = 1f
            // The second pass stops before this pair, so the terminator survives.
            vertices[vertex][vertices[vertex].lastIndex - 1] = -1f
            vertices[vertex][vertices[vertex].lastIndex] = 0f
        }
        if (countTooBig > 0) {
            Logger.error(
                "Maximum number of bones $MAX_BONES per vertex exceeded in $countTooBig vertices"
            )
        }

        val boneWeightsMaxIndex = IntArray(vertexCount) { 0 }
        var weightsErrors = 0
        // boneIndex is the position in boneWeights' iteration order, matching the keys and offset
        // matrices passed to BoneData. Out-of-range vertices and weights that would reach the
        // terminator, including those past MAX_BONES, count as errors.
        boneWeights.values.forEachIndexed { boneIndex, bone ->
            bone.weightIndices.forEachIndexed { boneWeightIndex, vertex ->
                if (vertex in 0..<vertexCount && boneWeightsMaxIndex[vertex] < vertices[vertex].size - 2) {
                    vertices[vertex][boneWeightsMaxIndex[vertex]] = boneIndex.toFloat()
                    vertices[vertex][boneWeightsMaxIndex[vertex] + 1] =
                        bone.weightValues[boneWeightIndex]
                    boneWeightsMaxIndex[vertex] += 2
                } else {
                    weightsErrors++
                }
            }
        }
        if (weightsErrors > 0) {
            Logger.error("$weightsErrors invalid vertex indices ignored in bone data")
        }
        // A running sum of pairs per vertex gives each slice's start pair plus a final total;
        // slices of 8 and 4 floats give 0, 4, 6.
        val boneMap =
            vertices.runningFold(0f) { startIndex, vertex -> startIndex + vertex.size / 2 }
                .toFloatArray()
        return boneMap to vertices.flatten()
    }

    private fun bonesTexture(device: Device): Try<Texture> {
        val (_, bonesData) = boneDataPair

        // Each RG texel holds one pair, on a grid sized like the blendshape one: 6 pairs give
        // height 2 and width 4.
        val textureHalfSize = bonesData.size / 2
        val textureHeight = sqrt(textureHalfSize.toDouble()).toInt()
        val textureWidth = textureHalfSize / textureHeight + 1
        return device.createTexture(
            Image.RawFloat(
                textureWidth, textureHeight, bonesData, PixelComponents.RG
            ), false
        )
    }

    // Stops at the first failed geometry or texture and returns its error.
    private fun toGpuData(device: Device): Try<GpuData> {
        val geometry = when (val result = toGeometry(device)) {
            is Try.Value -> result.value
            is Try.Error -> return result
        }
        // Positions and normals cover every blendshape, but texcoords cover only the filtered
        // subset, so each carries its own key set to map layers back to names.
        val blendshapeData = if (blendshapes.isNotEmpty()) {
            val blendshapeVertices = when (val result = blendshapeVertices(device)) {
                is Try.Value -> result.value
                is Try.Error -> return result
            }
            val blendshapeNormals = when (val result = blendshapeNormals(device)) {
                is Try.Value -> result.value
                is Try.Error -> return result
            }
            val (texcoordNames, texcoordTexture) = if (texcoordBlendshapes.isNotEmpty()) {
                val names = texcoordBlendshapes.keys
                val texcoords = when (val result = blendshapeTexcoords(device)) {
                    is Try.Value -> result.value
                    is Try.Error -> return result
                }
                Pair(names, texcoords)
            } else {
                Pair(null, null)
            }
            BlendshapeData(
                blendshapes.keys,
                texcoordNames,
                blendshapeVertices,
                blendshapeNormals,
                texcoordTexture
            )
        } else {
            null
        }

        val boneData = if (boneWeights.isNotEmpty()) {
            val names = boneWeights.keys
            val tex = when (val result = bonesTexture(device)) {
                is Try.Value -> result.value
                is Try.Error -> return result
            }
            BoneData(
                names, tex, boneWeights.values.map { it.offsetMatrix })
        } else {
            null
        }
        // Blendshape and bone data stay null when the mesh has none.
        return Try.success(GpuData(geometry, blendshapeData, boneData))
    }

}
