/*
 * Builds device textures whose pixel components are uniformly random floats. createRandomTexture
 * and createRandomTextures get their pixel data from randomDataArray, which lets the caller
 * transform each pixel's components. createRandomColorTexture builds its RGBA data directly and
 * can hold alpha at a fixed value.
 */
package co.evrivik.renderer.utils

import co.evrivik.image.Image
import co.evrivik.image.ImageList
import co.evrivik.image.PixelComponents
import co.evrivik.math.toNumArray
import co.evrivik.renderer.Device
import kotlin.random.Random

/**
 * Values are split into chunks of chunkSize, one pixel's components, so valueTransformFn sees one
 * pixel at a time. The results are flattened back together, so a transform that returns a
 * different length changes the size of the array.
 */
private fun randomDataArray(
    length: Int,
    minVal: Float,
    maxVal: Float,
    chunkSize: Int,
    valueTransformFn: (List<Float>) -> List<Float>
) = Array(length) {
    // Scales nextFloat's [0, 1) range into [minVal, maxVal). For example, minVal -1, maxVal 1 and
    // a draw of 0.25 give 0.25 * 2 - 1 = -0.5.
    Random.nextFloat() * (maxVal - minVal) + minVal
}.asList().chunked(chunkSize) { valueTransformFn(it.toList()) }.flatten().toNumArray()

fun createRandomTexture(
        device: Device,
        type: PixelComponents,
        textureWidth: Int,
        textureHeight: Int,
        minVal: Float = 0f,
        maxVal: Float = 1f,
        generateMips: Boolean = false,
        valueTransformFn: (List<Float>) -> List<Float> = { it }
) = device.createTexture(
        Image.RawFloat(
                textureWidth, textureHeight,
                randomDataArray(
                        textureWidth * textureHeight * type.count,
                        minVal, maxVal, type.count, valueTransformFn
                ),
                type
        ),
        generateMips
)

/**
 * Each of the count layers gets its own random data, and the transform receives the layer index i
 * along with each pixel's components.
 */
fun createRandomTextures(
        count: Int,
        device: Device,
        type: PixelComponents,
        textureWidth: Int,
        textureHeight: Int,
        minVal: Float = 0f,
        maxVal: Float = 1f,
        generateMips: Boolean = false,
        valueTransformFn: (Int, List<Float>) -> List<Float> = { _, it -> it }
) = device.createTexture(
        ImageList.RawFloat(
                textureWidth, textureHeight, List(count) { i ->
                    randomDataArray(
                            textureWidth * textureHeight * type.count,
                            minVal, maxVal, type.count
                    ) { data -> valueTransformFn(i, data) }
                }, type
        ),
        generateMips
)

/**
 * With (idx + 1) % 4 == 0, indices 3, 7, 11 and so on are chosen. These take the fixed alpha
 * unless randomAlpha is set.
 */
fun createRandomColorTexture(
        device: Device,
        textureWidth: Int,
        textureHeight: Int,
        alpha: Float = 1f,
        randomAlpha: Boolean = false,
        generateMips: Boolean = false
) = device.createTexture(
        Image.RawFloat(
                textureWidth, textureHeight,
                List(textureWidth * textureHeight * 4) {
                    // every fourth component is the alpha channel
                    idx -> if ((idx + 1) % 4 == 0 && !randomAlpha) alpha else Random.nextFloat()
                }.toFloatArray(), PixelComponents.RGBA
        ),
        generateMips
)
