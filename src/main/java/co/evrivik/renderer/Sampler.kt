/*
 * Wraps a GLES 3.0 sampler object, created and configured in the constructor, so it must be built
 * on a thread with a current GL context. The minification filter combines minFilter with the
 * optional mipFilter, bind attaches the sampler to a texture unit, and finalize deletes it inside
 * the caller-supplied synchronize function.
 */
package co.evrivik.renderer

import android.opengl.GLES30

class Sampler(
  sAddress: AddressMode,
  tAddress: AddressMode,
  magFilter: SamplerFilter,
  minFilter: SamplerFilter,
  mipFilter: SamplerFilter?,
  private val synchronize: (() -> Unit) -> Unit
) {
  private val id = IntArray(1).also {
    GLES30.glGenSamplers(1, it, 0)
  }[0]

  init {
    GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_WRAP_S, sAddress.value)
    GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_WRAP_T, tAddress.value)
    // Example: Linear min with Nearest mip gives GL_LINEAR_MIPMAP_NEAREST, and a null mipFilter
    // turns off mipmapping (GL_LINEAR or GL_NEAREST).
    GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_MIN_FILTER, when (minFilter) {
      SamplerFilter.Linear -> when (mipFilter) {
        SamplerFilter.Linear -> GLES30.GL_LINEAR_MIPMAP_LINEAR
        SamplerFilter.Nearest -> GLES30.GL_LINEAR_MIPMAP_NEAREST
        null -> GLES30.GL_LINEAR
      }
      else -> when (mipFilter) {
        SamplerFilter.Linear -> GLES30.GL_NEAREST_MIPMAP_LINEAR
        SamplerFilter.Nearest -> GLES30.GL_NEAREST_MIPMAP_NEAREST
        null -> GLES30.GL_NEAREST
      }
    })
    GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_MAG_FILTER, magFilter.value)
  }

  internal fun bind(slot: Int) {
    GLES30.glBindSampler(slot, id)
  }

  protected fun finalize() {
    // Finalizers run on the garbage collector's thread, so the delete is passed through
    // synchronize rather than called here directly.
    synchronize {
      GLES30.glDeleteSamplers(1, intArrayOf(id), 0)
    }
  }
}
