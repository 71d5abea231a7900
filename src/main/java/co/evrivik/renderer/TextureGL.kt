/*
 * Creates OpenGL ES 3.0 textures from Android bitmaps and from raw int or float images, as single
 * 2D textures, 2D arrays or cube maps, and can also allocate empty 2D storage of a chosen format.
 * Each public constructor works out the target, size and mip count and passes them through the
 * private constructor to the base class. It then uploads pixels to the current target, optionally
 * generates mips, and unbinds. Raw data shorter than the texture is first copied into a
 * zero-filled array of full size. Float textures always get one level, and asking for mips on them
 * only logs a warning.
 */
package co.evrivik.renderer

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import co.evrivik.functional.flazy
import co.evrivik.image.BitmapImage
import co.evrivik.image.BitmapImageCube
import co.evrivik.image.BitmapImageList
import co.evrivik.image.Image
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.image.PixelComponents
import co.evrivik.logging.Logger
import co.evrivik.logging.warning
import co.evrivik.math.Col
import java.nio.FloatBuffer
import java.nio.IntBuffer
import kotlin.math.log2
import kotlin.math.max

class TextureGL : TextureAndroid
{
	// Read only by generateMips(). Only the empty-storage constructor can set it to true, so
	// textures built from images never regenerate mips through that method.
	private val generateMips : Boolean

	constructor (bitmap: Bitmap, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_2D,
		bitmap.width,
		bitmap.height,
		mipLevels(generateMips, bitmap.width, bitmap.height),
		false,
		synchronize
	)
	{
		// texImage2D allocates and fills level 0 using the bitmap's own size and format, and any
		// further levels exist only once glGenerateMipmap below has run.
		GLUtils.texImage2D(target, 0, bitmap, 0)

		if (generateMips)
			GLES30.glGenerateMipmap(target)

		GLES30.glBindTexture(target, 0)
	}

	constructor (bitmap: Image.RawInt, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_2D,
		bitmap.width,
		bitmap.height,
		mipLevels(generateMips, bitmap.width, bitmap.height),
		false,
		synchronize
	)
	{
		// Immutable storage for every mip level is allocated first, because glTexSubImage2D can
		// only write into storage that already exists.
		GLES30.glTexStorage2D(target, mipLevels, GLES30.GL_RGBA8, width, height)

		// Example: a 4x4 image holding only 10 ints is copied into a 16-int array whose last 6
		// pixels are zero, so the upload never reads past the array. Arrays of full length or
		// longer are passed through unchanged, and only the first width*height values are read.
		val pixels : IntArray = when (bitmap.data.size < width * height)
		{
			true -> bitmap.data.copyInto(IntArray(width * height))
			false -> bitmap.data
		}

		GLES30.glTexSubImage2D(target, 0, 0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels))

		if(generateMips)
			GLES30.glGenerateMipmap(target)

		GLES30.glBindTexture(target, 0)
	}

	constructor (bitmap: Image.RawFloat, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_2D,
		bitmap.width,
		bitmap.height,
		1,
		false,
		synchronize
	)
	{
		// Each of R, RG and RGBA maps to its float format, which supplies both the internal
		// storage format and the upload format.
		val pixelFormat : PixelFormat = when (bitmap.pixelComponents)
		{
			PixelComponents.R -> PixelFormat.RFloat
			PixelComponents.RG -> PixelFormat.RGFloat
			PixelComponents.RGBA -> PixelFormat.RGBAFloat
		}
		val internalFormat = pixelFormat.internalFormat
		val format = pixelFormat.format

		GLES30.glTexStorage2D(target, 1, internalFormat, width, height)

		// Float data is padded the same way, but the length counts components rather than pixels;
		// for example, a 2x2 RG image needs 8 floats.
		val pixels : FloatArray = when (bitmap.data.size < width * height * bitmap.pixelComponents.count)
		{
			true -> bitmap.data.copyInto(FloatArray(width * height * bitmap.pixelComponents.count))
			false -> bitmap.data
		}

		GLES30.glTexSubImage2D(target, 0, 0, 0, width, height, format, GLES30.GL_FLOAT, FloatBuffer.wrap(pixels))

		// Mips are never generated here because storage has a single level, so the request only
		// produces a warning.
		if(generateMips)
			Logger.warning("Cannot generate MIP maps for FloatImage, float textures are not filterable")

		GLES30.glBindTexture(target, 0)
	}

	// Size is taken from the first image, and every layer is read with that width and height, so
	// Bitmap.getPixels throws for a layer smaller than the first.
	constructor(bitmaps: BitmapImageList, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_2D_ARRAY,
		(bitmaps.images[0] as BitmapImage).width,
		(bitmaps.images[0] as BitmapImage).height,
		mipLevels(generateMips, (bitmaps.images[0] as BitmapImage).width, (bitmaps.images[0] as BitmapImage).height),
		false,
		synchronize
	)
	{
		// One array and one buffer wrapping it are reused for all layers, which avoids an
		// allocation per layer.
		val texture_data = IntArray(width * height)
		val texture_buffer = IntBuffer.wrap(texture_data)

		GLES30.glTexStorage3D(target, mipLevels, GLES30.GL_RGBA8, width, height, bitmaps.images.size)

		for ((layer, image) in bitmaps.images.withIndex())
		{
			val bitmap = (image as BitmapImage).bitmap

			bitmap.getPixels(texture_data, 0, width, 0, 0, width, height)

			// Reinterpret each pixel as BGRA before uploading it as RGBA
			for (index in 0 until texture_data.size)
				texture_data[index] = Col(texture_data[index], Col.BGRA).toInt()

			// Rewinding before each upload makes GL read the reused buffer from its first pixel.
			texture_buffer.rewind()

			GLES30.glTexSubImage3D(target, 0, 0, 0, layer, width, height, 1, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, texture_buffer)
		}

		if(generateMips)
			GLES30.glGenerateMipmap(target)

		GLES30.glBindTexture(target, 0)
	}

	constructor(bitmaps: ImageList.RawInt, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_2D_ARRAY,
		(bitmaps.images[0] as Image.RawInt).width,
		(bitmaps.images[0] as Image.RawInt).height,
		mipLevels(generateMips, (bitmaps.images[0] as Image.RawInt).width, (bitmaps.images[0] as Image.RawInt).height),
		false,
		synchronize
	)
	{
		GLES30.glTexStorage3D(target, mipLevels, GLES30.GL_RGBA8, width, height, bitmaps.images.size)

		// Scratch buffer, only allocated when a layer holds fewer pixels than the texture
		val pixelBuffer = flazy { IntArray(width * height) }

		for ((layer, rawimage) in bitmaps.images.withIndex())
		{
			val pixels : IntArray = when ((rawimage as Image.RawInt).data.size < width * height)
			{
				// Clearing with fill(0) removes pixels left over from an earlier short layer
				// before the shorter data is copied over it.
				true -> rawimage.data.copyInto(pixelBuffer.value.apply { fill(0) })
				false -> rawimage.data
			}

			GLES30.glTexSubImage3D(target, 0, 0, 0, layer, width, height, 1, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels))
		}

		if(generateMips)
			GLES30.glGenerateMipmap(target)

		GLES30.glBindTexture(target, 0)
	}

	constructor (bitmaps: ImageList.RawFloat, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_2D_ARRAY,
		(bitmaps.images[0] as Image.RawFloat).width,
		(bitmaps.images[0] as Image.RawFloat).height,
		1,
		false,
		synchronize
	)
	{
		// The format comes from the first image only, and every layer's length is checked against
		// that image's component count.
		val pixelFormat : PixelFormat = when ((bitmaps.images[0] as Image.RawFloat).pixelComponents)
		{
			PixelComponents.R -> PixelFormat.RFloat
			PixelComponents.RG -> PixelFormat.RGFloat
			PixelComponents.RGBA -> PixelFormat.RGBAFloat
		}
		val internalFormat = pixelFormat.internalFormat
		val format = pixelFormat.format
		GLES30.glTexStorage3D(target, 1, internalFormat, width, height, bitmaps.images.size)

		val pixelBuffer = flazy { FloatArray(width * height * (bitmaps.images[0] as Image.RawFloat).pixelComponents.count) }

		for ((layer, floatImage) in bitmaps.images.withIndex())
		{
			val pixels : FloatArray = when ((floatImage as Image.RawFloat).data.size < width * height * (bitmaps.images[0] as Image.RawFloat).pixelComponents.count)
			{
				true -> floatImage.data.copyInto(pixelBuffer.value.apply { fill(0f) })
				false -> floatImage.data
			}
			GLES30.glTexSubImage3D(target, 0, 0, 0, layer, width, height, 1, format, GLES30.GL_FLOAT, FloatBuffer.wrap(pixels))
		}

		if(generateMips)
			Logger.warning("Cannot generate MIP maps for FloatImageList, float textures are not filterable")

		GLES30.glBindTexture(target, 0)
	}

	// All six faces are sized from xPos, and GL needs every face to be the same square size for a
	// complete cube map.
	constructor (cube: BitmapImageCube, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_CUBE_MAP,
		cube.xPos.width,
		cube.xPos.height,
		mipLevels(generateMips, cube.xPos.width, cube.xPos.height),
		false,
		synchronize
	)
	{
		GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, cube.xPos.bitmap, 0)
		GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, cube.xNeg.bitmap, 0)
		GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, cube.yPos.bitmap, 0)
		GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, cube.yNeg.bitmap, 0)
		GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, cube.zPos.bitmap, 0)
		GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, cube.zNeg.bitmap, 0)

		if (generateMips)
			GLES30.glGenerateMipmap(target)

		GLES30.glBindTexture(target, 0)
	}

	constructor (cube: ImageCube.RawInt, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_CUBE_MAP,
		cube.xPos.width,
		cube.xPos.height,
		mipLevels(generateMips, cube.xPos.width, cube.xPos.height),
		false,
		synchronize
	)
	{
		GLES30.glTexStorage2D(target, mipLevels, GLES30.GL_RGBA8, width, height)

		val pixelBuffer = flazy { IntArray(width * height) }

		// This is shared by all six faces, so the lazy scratch array is allocated at most once and
		// cleared before each face that falls short.
		val upload_side = { face: Int, bitmap: Image.RawInt ->
			val pixels : IntArray = when (bitmap.data.size < width * height)
			{
				true -> bitmap.data.copyInto(pixelBuffer.value.apply { fill(0) })
				false -> bitmap.data
			}
			GLES30.glTexSubImage2D(face, 0, 0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels))
		}

		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X, cube.xPos)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, cube.xNeg)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, cube.yPos)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, cube.yNeg)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, cube.zPos)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, cube.zNeg)

		if (generateMips)
			GLES30.glGenerateMipmap(target)

		GLES30.glBindTexture(target, 0)
	}

	constructor (cube: ImageCube.RawFloat, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_CUBE_MAP,
		cube.xPos.width,
		cube.xPos.height,
		1,
		false,
		synchronize
	)
	{
		val pixelFormat : PixelFormat = when (cube.xPos.pixelComponents)
		{
			PixelComponents.R -> PixelFormat.RFloat
			PixelComponents.RG -> PixelFormat.RGFloat
			PixelComponents.RGBA -> PixelFormat.RGBAFloat
		}
		val internalFormat = pixelFormat.internalFormat
		val format = pixelFormat.format

		GLES30.glTexStorage2D(target, 1, internalFormat, width, height)

		val pixelBuffer = flazy { FloatArray(width * height * cube.xPos.pixelComponents.count) }

		// Every face's length is measured against xPos's component count, because the format
		// chosen above applies to all faces.
		val upload_side = { face: Int, bitmap: Image.RawFloat ->
			val pixels : FloatArray = when (bitmap.data.size < width * height * cube.xPos.pixelComponents.count)
			{
				true -> bitmap.data.copyInto(pixelBuffer.value.apply { fill(0f) })
				false -> bitmap.data
			}
			GLES30.glTexSubImage2D(face, 0, 0, 0, width, height, format, GLES30.GL_FLOAT, FloatBuffer.wrap(pixels))
		}

		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X, cube.xPos)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, cube.xNeg)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, cube.yPos)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, cube.yNeg)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, cube.zPos)
		upload_side(GLES30.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, cube.zNeg)

		if (generateMips)
			Logger.warning("Cannot generate MIP maps for FloatImageList, float textures are not filterable")

		GLES30.glBindTexture(target, 0)
	}

	// This allocates storage without uploading any data, leaving its contents undefined. It is the
	// only constructor that stores the generateMips flag, which makes later generateMips() calls
	// take effect.
	constructor (width : Int, height : Int, format : PixelFormat, generateMips : Boolean, synchronize : (() -> Unit) -> Unit) : this
	(
		GLES30.GL_TEXTURE_2D,
		width,
		height,
		mipLevels(generateMips, width, height),
		generateMips,
		synchronize
	)
	{
		GLES30.glTexStorage2D(target, mipLevels, format.internalFormat, width, height)

		GLES30.glBindTexture(target, 0)
	}

	// Stores the flag and hands target, size and level count to the base class; the calling
	// constructor's body then runs its GL calls.
	private constructor (target: Int, width: Int, height: Int, mipLevels: Int, generateMips: Boolean, synchronize: (() -> Unit) -> Unit) : super(target, width, height, mipLevels, synchronize)
	{
		this.generateMips = generateMips
	}

	override fun bind(program: Program, name: String, slot: Int, sampler: Sampler)
	{
		super.bind(program, name, slot, sampler)
	}

	// Binds by id because the constructors leave the target unbound, then rebuilds every level
	// above 0 from level 0. Does nothing when the stored flag is false, and leaves the texture
	// bound afterwards.
	fun generateMips()
	{
		if (generateMips)
		{
			GLES30.glBindTexture(target, id)
			GLES30.glGenerateMipmap(target)
		}
	}

	private companion object
	{
		fun mipLevels(generateMips: Boolean, width: Int, height: Int): Int
		{
			return when (generateMips)
			{
				false -> 1
				// The level count is one plus the whole part of log2 of the longer side; for
				// example, 1024x512 gives 1+10 = 11 levels, and 300x200 gives 1+8 = 9.
				true -> 1 + log2(max(width, height).toDouble()).toInt()
			}
		}
	}
}
