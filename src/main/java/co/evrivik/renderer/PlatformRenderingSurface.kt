/*
 * Carries a render target's size together with a dispatch queue and pipeline state. A surface
 * built from a RendererView gets a queue that runs work on that view's GL executor. updated()
 * keeps the same queue and state when only the dimensions change.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import co.evrivik.async.DispatchQueue
import co.evrivik.async.ExecutorRef

class PlatformRenderingSurface private constructor(
    val width: Int,
    val height: Int,
    internal val surfaceDispatchQueue: DispatchQueue?,
    internal val pipelineState: DeviceGL.PipelineState
) {


    constructor(width: Int, height: Int, rendererView: RendererView) : this(
        width,
        height,
        DispatchQueue(ExecutorRef(rendererView.glExecutor), "RendererView OpenGL Dispatch Queue"),
        DeviceGL.PipelineState()
    ) {
        // The queue is never null here; the depth-test and front-face setup is queued to run on
        // the GL executor.
        surfaceDispatchQueue?.queue {
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            GLES30.glFrontFace(GLES30.GL_CW)
        }
    }

    /**
     * With no view there is no queue, so no GL setup is scheduled.
     */
    constructor(width: Int, height: Int) : this(
        width,
        height,
        null,
        DeviceGL.PipelineState()
    )

    /**
     * Shares the existing queue and state object, so a resize does not repeat the initial GL
     * setup.
     */
    fun updated(width: Int, height: Int) = PlatformRenderingSurface(
        width,
        height,
        surfaceDispatchQueue,
        pipelineState
    )
}
