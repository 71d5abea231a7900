/*
 * Raw variants carry their size alongside the array. BitmapImage reads width and height from its
 * bitmap on every access, and SurfaceImage is given its size.
 */
package co.evrivik.image

import android.graphics.Bitmap
import android.graphics.SurfaceTexture

/**
 * Pixel data for a texture: raw ints (one RGBA8 pixel each), raw floats, an Android bitmap or a
 * camera/video surface.
 */
sealed class Image {
    class RawInt(val width: Int, val height: Int, val data: IntArray) : Image()

    /** data holds width * height * pixelComponents.count floats. */
    class RawFloat(val width: Int, val height: Int, val data: FloatArray, val pixelComponents: PixelComponents) : Image()
}

class BitmapImage(val bitmap: Bitmap) : Image() {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height
}

class SurfaceImage(val surfaceTexture: SurfaceTexture, val width: Int, val height: Int) : Image()

/**
 * count is the number of floats per pixel for RawFloat: a 4x4 RG image needs 4 * 4 * 2 = 32
 * floats.
 */
enum class PixelComponents(val count: Int) {
    R(1), RG(2), RGBA(4)
}
