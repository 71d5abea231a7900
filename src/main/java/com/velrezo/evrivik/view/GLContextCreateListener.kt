/*
 * Callback that receives the renderer view once its surface exists.
 */
package com.velrezo.evrivik.view

import co.evrivik.renderer.RendererView

interface GLContextCreateListener {
  fun onSurfaceCreated(rendererView: RendererView)
}
