/*
 * Each array becomes one layer, in list order, and all layers share width and height.
 * BitmapImageList takes ready bitmap images as its layers.
 */
package co.evrivik.image

/**
 * Layers of a 2D array texture, all of one size.
 */
sealed class ImageList(val images: List<Image>) {
    class RawInt(width: Int, height: Int, data: List<IntArray>) :
        ImageList(data.map { Image.RawInt(width, height, it) })

    class RawFloat(width: Int, height: Int, data: List<FloatArray>, pixelComponents: PixelComponents) :
        ImageList(data.map { Image.RawFloat(width, height, it, pixelComponents) })
}

class BitmapImageList(images: List<BitmapImage>) : ImageList(images)
