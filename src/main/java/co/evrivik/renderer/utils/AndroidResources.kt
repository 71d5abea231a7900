/*
 * Loads image files through a FileSystem and turns them into bitmaps, either as a list or as six
 * cube faces. readListOfImages does the shared work: it reads and decodes every path, returns the
 * first failure, and rejects images whose sizes differ. readImageList and readImageCube only wrap
 * its result, and the cube also requires square faces.
 */
package co.evrivik.renderer.utils

import co.evrivik.functional.Try
import co.evrivik.image.BitmapImage
import co.evrivik.image.BitmapImageCube
import co.evrivik.image.BitmapImageList
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.io.bitmapFromBytes

fun FileSystem.readListOfImages(imagePaths: Iterable<Path>): Try<List<BitmapImage>> {
    // Open all image files first, then wait for each of them
    val imageBytes = imagePaths.map {
        fileAt(it)
    }.map {
        it.waitFor()
    }
    // Decode images to Bitmaps
    val imageBitmaps = imageBytes.map {
        it.flatMap {
            it.readAllBytes().flatMap {
                bitmapFromBytes(it)
            }
        }
    }
    // Check for errors
    imageBitmaps.firstOrNull { it is Try.Error }?.let {
        // Only the first failure in path order is returned, and later errors are dropped.
        return it as Try.Error
    }
    // Unwrap the optionals, verifying that they are all the same size
    val bitmaps = imageBitmaps.map { it.optional!! }
    // With an empty path list, first() throws NoSuchElementException instead of returning a Try
    // error.
    val size = bitmaps.first()
    // Every bitmap is compared with the first one, so 64x64 followed by 64x32 fails.
    if (bitmaps.any { it.width != size.width || it.height != size.height }) {
        return Try.error("All ImageList or ImageCube images must have the same width and height. Some of the following don't: $imagePaths")
    }

    return Try.success(bitmaps)
}

fun FileSystem.readImageList(images: Iterable<Path>): Try<ImageList> {
    return readListOfImages(images).map { BitmapImageList(it) }
}

fun FileSystem.readImageCube(
    xPos: Path,
    xNeg: Path,
    yPos: Path,
    yNeg: Path,
    zPos: Path,
    zNeg: Path
): Try<ImageCube> {
    val paths = listOf(xPos, xNeg, yPos, yNeg, zPos, zNeg)
    val images = readListOfImages(paths)
    val bitmaps = images.optional ?: return images as Try.Error
    val first = bitmaps.first()
    // Checking only the first face is enough because readListOfImages already made all six the
    // same size.
    if (first.width != first.height) {
        return Try.error("ImageCube images must be square.The following are not: $paths")
    }
    // The faces keep the order of paths: xPos, xNeg, yPos, yNeg, zPos, zNeg.
    return Try.success(BitmapImageCube(bitmaps[0], bitmaps[1], bitmaps[2], bitmaps[3], bitmaps[4], bitmaps[5]))
}
