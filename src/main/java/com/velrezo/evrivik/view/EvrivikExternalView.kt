/*
 * A see-through OpenGL ES 3 texture view that shares an existing OpenGL context and passes avatar,
 * live-camera and animation commands straight to its renderer. Overlay and background calls do
 * nothing.
 */
package com.velrezo.evrivik.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.RendererTextureView

class EvrivikExternalView(
    context: Context,
    sharedOpenGLContext: OpenGLContext,
    private val renderer: EvrivikGLRenderer
) :
    RendererTextureView(context) {
    private val TAG = EvrivikExternalView::class.java.simpleName

    init {
        // Non-opaque so content behind the view shows through.
        setOpaque(false);
        preserveEGLContextOnPause = true
        setDebugFlags(3)
        setEGLContextClientVersion(3)
        // Red, green, blue and alpha at 8 bits each, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setSharedContext(sharedOpenGLContext)
        setRenderer(renderer)

    }

    fun hideOverlay() {
    }

    fun showOverlay(overlayType: String) {
    }

    fun loadAvatar(avatarMatrix: String) {
        Log.d(TAG, "loadAvatar: ${avatarMatrix}")
        renderer.loadAvatar(avatarMatrix)
    }

    fun setLiveCamera(isLive: Boolean) {
        renderer.onLiveChanged(isLive)
    }

    fun showAvatarAnimation(animation: String) {
        println("show avatar animation: $animation")
        renderer.showAvatarAnimation(animation)
    }

    /**
     * Left empty so a background set on the view is ignored and the view stays see-through.
     */
    override fun setBackground(drawable: Drawable?) {

    }

}
