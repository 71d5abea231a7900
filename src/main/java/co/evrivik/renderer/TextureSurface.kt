/*
 * Wraps a SurfaceTexture as an external OES texture: construction attaches it to GL under this
 * texture's id, and finalization detaches it inside synchronize before the base class finalizes.
 */
package co.evrivik.renderer

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext

class TextureSurface(private val surfaceTexture : SurfaceTexture, width: Int, height: Int, synchronize: (() -> Unit) -> Unit) : TextureAndroid(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, width, height, 1, synchronize)
{
	init
	{
		surfaceTexture.attachToGLContext(this.id)
	}

	override fun bind(program: Program, name: String, slot: Int, sampler: Sampler)
	{
		super.bind(program, name, slot, sampler)
	}

	override fun finalize()
	{
		synchronize { surfaceTexture.detachFromGLContext() }
		super.finalize()
	}
}
