// Stand-in for the GPU's EGL (a device): the type of EGL10's EGL_NO_CONTEXT, whose Android class
// ties it to the native GL library.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        // Gives null; Android's EGLContextImpl returns its GL object.
        return null;
    }
}
