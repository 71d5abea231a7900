/*
 * Wraps a DeviceGL so its work runs on the dispatch queue from DeviceConfig and failures come back
 * as Try values instead of exceptions. Every public method except createProgram goes through
 * runInGl, which hands the work to queueAndWait on that queue and turns any thrown Exception into
 * Try.Error. createProgram instead calls DeviceGL on the caller's thread and passes runInGl along,
 * so DeviceGL chooses which steps to send to the queue. createDevice builds the Device itself on
 * the same queue.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import android.opengl.GLException
import android.opengl.GLU
import co.evrivik.async.queueAndWait
import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.logging.Logger
import co.evrivik.logging.error

class Device(
    private val config: DeviceConfig
) {

    /**
     * DeviceGL receives both cache capacities and a callback that passes tasks straight to
     * dispatchQueue.queue, with no Try wrapping around them.
     */
    private val device = DeviceGL(
        config.framebufferCacheCapacity,
        config.framebufferWeakCacheCapacity
    ) { config.dispatchQueue.queue(it) }

    /**
     * Only Exception is caught, so an Error such as OutOfMemoryError still escapes the queued
     * block; the result is whatever queueAndWait hands back from that block.
     */
    private fun <T> runInGl(fn: () -> T): Try<T> = queueAndWait(config.dispatchQueue) {
        try {
            Try.Value(fn())
        } catch (e: Exception) {
            Try.Error(e)
        }
    }

    fun createGeometry(
        vertexStreams: Iterable<VertexStream>,
        indexBuffer: IntArray?,
        topology: Topology = Topology.TriangleList
    ) = runInGl {
        device.createGeometry(vertexStreams, indexBuffer, topology)
    }

    /**
     * Exceptions thrown while DeviceGL sets up the program are caught here on the caller's thread,
     * while those inside the work it sends to runInGl reach DeviceGL as Try values.
     */
    fun createProgram(locatorBase: String, shaderProvider: (String) -> String): Try<Program> = try {
        Try.Value(device.createProgram(locatorBase, shaderProvider, ::runInGl))
    } catch (e: Exception) {
        Try.Error(e)
    }

    fun createTexture(image: Image, generateMips: Boolean = true, name: String? = null) = runInGl {
        device.createTexture(image, generateMips, name)
    }

    fun createTexture(images: ImageList, generateMips: Boolean = true) = runInGl {
        device.createTexture(images, generateMips)
    }

    fun createTexture(cube: ImageCube, generateMips: Boolean = true) = runInGl {
        device.createTexture(cube, generateMips)
    }

    fun createUniformBuffer(data: FloatArray) = runInGl {
        device.createUniformBuffer(data)
    }

    fun createSampler(samplerConfig: SamplerConfig = SamplerConfig.default) = runInGl {
        device.createSampler(samplerConfig)
    }

    fun <T> render(state: T,
                   renderPasses: List<RenderPass<in T>>,
                   renderedTexturesFrom: Iterable<MutableFramebuffer> = listOf()) = runInGl {
        // Passes null for the surface, unlike the overload below that forwards the caller's
        // surface.
        device.render(state, renderPasses, null, renderedTexturesFrom)
    }

    fun <T>  render(state: T,
                    renderPasses: List<RenderPass<in T>>,
                    surface: PlatformRenderingSurface,
                    renderedTexturesFrom: Iterable<MutableFramebuffer> = listOf()) = runInGl {
        device.render(state, renderPasses, surface, renderedTexturesFrom)
    }

    fun <T> renderTextures(state: T,
                           renderPasses: List<RenderPass<in T>>,
                           renderedTexturesFrom: Iterable<MutableFramebuffer> = listOf()) = runInGl {
        device.renderTextures(state, renderPasses, null, renderedTexturesFrom)
    }

    fun <T> renderFramebuffer(state: T,
                           renderPasses: List<RenderPass<in T>>,
                           renderedTexturesFrom: Iterable<MutableFramebuffer> = listOf()) = runInGl {
        device.renderFramebuffer(state, renderPasses, null, renderedTexturesFrom)
    }

    companion object {
        /**
         * Runs glCall, reads glGetError once afterwards and logs any error with its GLU
         * description, then returns glCall's result either way; being inline, it creates no lambda
         * object per call.
         */
        inline fun <T> checkGlError(glCall: () -> T): T =
            glCall().apply {
                val glError = GLES30.glGetError()
                if (glError != GLES30.GL_NO_ERROR) {
                    GLU.gluErrorString(glError).let {
                            Logger.error("OpenGL error", GLException(glError, it))
                        }
                }
            }
    }
}

/**
 * Constructs the Device, and with it DeviceGL, on the dispatch queue; a thrown Exception becomes
 * Try.Error instead of reaching the caller.
 */
fun createDevice(config: DeviceConfig): Try<Device> = queueAndWait(config.dispatchQueue) {
    try {
        Try.Value(Device(config))
    } catch (e: Exception) {
        Try.Error(e)
    }
}
