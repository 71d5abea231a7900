/*
 * Texture pairs a GPU texture backend with an optional name. Its secondary constructors choose the
 * backend by image kind: raw int, raw float and bitmap data become TextureGL, and surface images
 * become TextureSurface. Width, height and mip count are read from the backend.
 */
package co.evrivik.renderer

import co.evrivik.image.BitmapImage
import co.evrivik.image.BitmapImageCube
import co.evrivik.image.BitmapImageList
import co.evrivik.image.Image
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.image.SurfaceImage

class Texture(internal val texture: TextureAndroid, val name: String? = null) {
    /**
     * The when has no else branch, so it compiles only while these branches cover every Image
     * subtype. A new subtype needs a branch here.
     */
    constructor(image: Image, generateMips: Boolean, name: String?, synchronize: (() -> Unit) -> Unit)
            : this(when (image) {
        is Image.RawInt -> TextureGL(image, generateMips, synchronize)
        is Image.RawFloat -> TextureGL(image, generateMips, synchronize)
        is BitmapImage -> TextureGL(image.bitmap, generateMips, synchronize)
        is SurfaceImage -> TextureSurface(image.surfaceTexture, image.width, image.height, synchronize)
    }, name)
    /**
     * List and cube textures take no name, so name stays null.
     */
    constructor(images: ImageList, generateMips: Boolean, synchronize: (() -> Unit) -> Unit)
            : this(when (images) {
        is ImageList.RawInt -> TextureGL(images, generateMips, synchronize)
        is ImageList.RawFloat -> TextureGL(images, generateMips, synchronize)
        is BitmapImageList -> TextureGL(images, generateMips, synchronize)
    })
    constructor(cube: ImageCube, generateMips: Boolean, synchronize: (() -> Unit) -> Unit)
            : this(when (cube) {
        is ImageCube.RawInt -> TextureGL(cube, generateMips, synchronize)
        is ImageCube.RawFloat -> TextureGL(cube, generateMips, synchronize)
        is BitmapImageCube -> TextureGL(cube, generateMips, synchronize)
    })

    /**
     * Each read goes straight to the backend, so these never go stale.
     */
    val width: Int get() = texture.width
    val height: Int get() = texture.height
    val mipLevels: Int get() = texture.mipLevels
}
