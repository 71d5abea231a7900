/*
 * Decodes encoded image bytes with Android's BitmapFactory, reporting success or any thrown
 * exception through Try.
 */
package co.evrivik.io

import android.graphics.BitmapFactory
import co.evrivik.functional.Try
import co.evrivik.image.BitmapImage
import co.evrivik.image.Image

/**
 * Widens the bitmap result to the general Image type.
 */
fun imageFromBytes(bytes: ByteArray): Try<Image> =
    bitmapFromBytes(bytes)

fun bitmapFromBytes(bytes: ByteArray): Try<BitmapImage> =
    try {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        Try.Value(BitmapImage(bitmap))
    } catch (e: Exception) {
        Try.Error(e)
    }
