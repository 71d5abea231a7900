// Stand-in for the GPU's EGL (a device). It takes the place of Android's EGLContext, whose EGL
// needs the native EGL library: its EGL answers a display, configs, contexts and surfaces, and
// keeps each thread's current ones.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /** A context of the stand-in, with the one it shares objects with. */
    public static class StandIn extends EGLContext {
        public final EGLContext shared;

        StandIn(EGLContext shared) {
            this.shared = shared;
        }

        @Override
        public GL getGL() {
            return null;
        }
    }

    private static final EGLDisplay DISPLAY = new EGLDisplay() {};
    /** A config with exactly the attributes it was chosen by (0 for any other), as a chooser reads them back. */
    private static class Config extends EGLConfig {
        final int[] spec;

        Config(int[] spec) {
            this.spec = spec;
        }

        int get(int attribute) {
            for (int i = 0; i + 1 < spec.length; i += 2) if (spec[i] == attribute) return spec[i + 1];
            return 0;
        }

        /** As on a device: a window surface needs a config whose surface type has the window bit (the default when unnamed). */
        boolean allowsWindows() {
            for (int i = 0; i + 1 < spec.length; i += 2) if (spec[i] == EGL10.EGL_SURFACE_TYPE) return (spec[i + 1] & EGL10.EGL_WINDOW_BIT) != 0;
            return true;
        }
    }

    private static final ThreadLocal<Object[]> CURRENT = ThreadLocal.withInitial(() -> new Object[3]);

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL11.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return DISPLAY;
                    case "eglGetCurrentDisplay":
                        // Before a thread's first eglMakeCurrent, the current display, surface and
                        // context are null; Android's EGL returns EGL_NO_DISPLAY, EGL_NO_SURFACE
                        // and EGL_NO_CONTEXT.
                        return CURRENT.get()[0];
                    case "eglInitialize":
                        if (args[1] != null) {
                            ((int[]) args[1])[0] = 1;
                            ((int[]) args[1])[1] = 4;
                        }
                        return true;
                    case "eglChooseConfig":
                        // Always reports one config built from the request, whatever was asked; a
                        // device may find none and fills in its own attribute values.
                        if (args[2] != null && (int) args[3] > 0) ((EGLConfig[]) args[2])[0] = new Config((int[]) args[1]);
                        ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        ((int[]) args[3])[0] = ((Config) args[1]).get((int) args[2]);
                        return true;
                    case "eglCreateContext":
                        return new StandIn((EGLContext) args[2]);
                    case "eglCreateWindowSurface":
                        if (!((Config) args[1]).allowsWindows()) return EGL10.EGL_NO_SURFACE;
                    case "eglCreatePbufferSurface":
                        return new EGLSurface() {};
                    case "eglMakeCurrent":
                        // As on a device: a context is made current only with a surface.
                        if (args[1] == EGL10.EGL_NO_SURFACE && args[3] != EGL10.EGL_NO_CONTEXT) return false;
                        CURRENT.set(new Object[]{args[0], args[1], args[3]});
                        return true;
                    case "eglGetCurrentSurface":
                        return CURRENT.get()[1];
                    case "eglGetCurrentContext":
                        return CURRENT.get()[2];
                    case "eglGetError":
                        // Always success, even after a refused surface or eglMakeCurrent, where a
                        // device reports an error code.
                        return EGL10.EGL_SUCCESS;
                    default:
                        return method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
