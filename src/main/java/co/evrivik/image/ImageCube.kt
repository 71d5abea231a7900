/*
 * The raw variants turn each face array into a square Image, with one edge length shared by all
 * six faces. BitmapImageCube instead takes six prepared bitmap images, whose sizes aren't compared
 * here.
 */
package co.evrivik.image

/**
 * The six square faces of a cube map, in the order X+, X-, Y+, Y-, Z+, Z-.
 */
sealed class ImageCube {
    /**
     * Each array must hold size * size ints, so a size of 16 means 256 per face.
     */
    class RawInt(size: Int, xPos: IntArray, xNeg: IntArray, yPos: IntArray, yNeg: IntArray, zPos: IntArray, zNeg: IntArray) : ImageCube() {
        val xPos = Image.RawInt(size, size, xPos)
        val xNeg = Image.RawInt(size, size, xNeg)
        val yPos = Image.RawInt(size, size, yPos)
        val yNeg = Image.RawInt(size, size, yNeg)
        val zPos = Image.RawInt(size, size, zPos)
        val zNeg = Image.RawInt(size, size, zNeg)
    }

    /**
     * Each face needs size * size * pixelComponents.count floats, so size 8 with RGBA is 8 * 8 * 4
     * = 256 floats.
     */
    class RawFloat(
        size: Int, xPos: FloatArray, xNeg: FloatArray, yPos: FloatArray, yNeg: FloatArray, zPos: FloatArray, zNeg: FloatArray,
        pixelComponents: PixelComponents
    ) : ImageCube() {
        val xPos = Image.RawFloat(size, size, xPos, pixelComponents)
        val xNeg = Image.RawFloat(size, size, xNeg, pixelComponents)
        val yPos = Image.RawFloat(size, size, yPos, pixelComponents)
        val yNeg = Image.RawFloat(size, size, yNeg, pixelComponents)
        val zPos = Image.RawFloat(size, size, zPos, pixelComponents)
        val zNeg = Image.RawFloat(size, size, zNeg, pixelComponents)
    }
}

class BitmapImageCube(
    val xPos: BitmapImage, val xNeg: BitmapImage, val yPos: BitmapImage,
    val yNeg: BitmapImage, val zPos: BitmapImage, val zNeg: BitmapImage
) : ImageCube()
