/*
 * Creates an OpenGL ES 3 framebuffer object with one new color texture for each configured target,
 * plus an optional depth attachment that is either a named texture or an unnamed renderbuffer. The
 * constructor binds the framebuffer, attaches everything, and throws if GL reports it incomplete.
 * bind() makes it the draw target with every color attachment enabled. unbind() discards
 * renderbuffer depth contents and calls generateMips on each texture. finalize releases the
 * framebuffer and renderbuffer names through the synchronize callback, which is also handed to
 * every TextureGL.
 */
package co.evrivik.renderer

import android.opengl.GLES30

internal class Framebuffer(config: FramebufferConfig, private val synchronize: (() -> Unit) -> Unit) {
    private val id = intArrayOf(-1).also { GLES30.glGenFramebuffers(it.size, it, 0) }[0]
    /**
     * Non-null only when depth uses a renderbuffer, and that decides both invalidation in unbind
     * and deletion in finalize.
     */
    private val depthBufferId: Int?

    val textures: Map<String, TextureGL>
    private val drawBuffers: IntArray

    init {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, id)

        // Target i goes to GL_COLOR_ATTACHMENT0 + i, so three targets use attachments 0, 1 and 2.
        // The same list later becomes drawBuffers.
        val attachments = config.targets.indices.map { i -> GLES30.GL_COLOR_ATTACHMENT0 + i }
        var textures = config.targets.zip(attachments)
            .map { (target, attachment) ->
                val texture = target.name to TextureGL(
                    config.width, config.height, target.pixelFormat,
                    target.generateMipsWhenRendered, synchronize)
                GLES30.glFramebufferTexture2D(
                    GLES30.GL_FRAMEBUFFER, attachment, GLES30.GL_TEXTURE_2D, texture.second.id, 0)
                texture
            }

        // A named depth target is attached as a texture, an unnamed one as a renderbuffer
        val depthFormat = config.depthFormat
        val depthName = config.depthName
        if (depthFormat != null) {
            if (depthName != null) {
                depthBufferId = null
                val depthTexture = depthName to TextureGL(config.width, config.height, depthFormat, false, synchronize)
                GLES30.glFramebufferTexture2D(
                    GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_TEXTURE_2D, depthTexture.second.id, 0)
                textures = textures + depthTexture
            } else {
                depthBufferId = intArrayOf(-1)
                    .also { GLES30.glGenRenderbuffers(it.size, it, 0) }[0]
                    .also { buffer ->
                        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer)
                        // The storage uses the config's width and height, so it matches the size
                        // of every color texture.
                        GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, depthFormat.internalFormat, config.width, config.height)
                        GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_RENDERBUFFER, buffer)
                    }
            }
        } else {
            depthBufferId = null
        }

        // Keys come from the target names and depthName. If a name repeats, toMap keeps the last
        // texture, but every texture stays attached.
        this.textures = textures.toMap()
        this.drawBuffers = attachments.toIntArray()

        // The framebuffer is still bound from the start of init, so this checks this object, and
        // it remains bound after construction.
        val status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            throw Exception("Failed to set up framebuffer, glCheckFramebufferStatus returns $status")
        }
    }

    fun bind() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, id)
        GLES30.glDrawBuffers(drawBuffers.size, drawBuffers, 0)
    }

    fun unbind() {
        // glInvalidateFramebuffer acts on the bound framebuffer, so this must run while this one
        // is still bound. Only renderbuffer depth is discarded, and a named depth texture keeps
        // its contents.
        depthBufferId?.run { GLES30.glInvalidateFramebuffer(
            GLES30.GL_FRAMEBUFFER, invalidateAttachments.size, invalidateAttachments, 0) }
        textures.forEach { it.value.generateMips() }
    }

    /**
     * The garbage collector invokes this, and the deletes run inside synchronize. The textures in
     * the map are not deleted here.
     */
    protected fun finalize() = synchronize {
        GLES30.glDeleteFramebuffers(1, intArrayOf(id), 0)
        depthBufferId?.run { GLES30.glDeleteRenderbuffers(1, intArrayOf(this), 0) }
    }

    companion object {
        private val invalidateAttachments = intArrayOf(
            GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_DEPTH_STENCIL_ATTACHMENT)
    }
}
