/*
 * Adds string-path overloads to FileSystem that wrap each string in a Path and forward to the
 * Path-based image readers, returning their Try unchanged.
 */
package co.evrivik.renderer.utils

import co.evrivik.functional.Try
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.io.FileSystem
import co.evrivik.io.Path

fun FileSystem.readImageList(images: Iterable<String>): Try<ImageList> = images.map(::Path).let { readImageList(it) }

/**
 * Face order is passed straight through: x, y and then z axes, with the positive face before the
 * negative one.
 */
fun FileSystem.readImageCube(
        xPos: String, xNeg: String,
        yPos: String, yNeg: String,
        zPos: String, zNeg: String
): Try<ImageCube> = readImageCube(
        Path(xPos), Path(xNeg),
        Path(yPos), Path(yNeg),
        Path(zPos), Path(zNeg)
)
