/*
 * Renders OpenGL ES into a TextureView from a thread of its own. The UI-side calls change shared
 * fields under lock and then notifyAll. runGLThread waits on the same lock, takes one queued event
 * or decides to draw, and does all EGL and renderer work outside the lock. Its config, context and
 * surface live in that thread's locals and are released in its finally block. setEGLConfigChooser
 * must come before setRenderer, because the thread chooses its config once, as soon as it starts.
 */
package co.evrivik.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with OpenGL ES on a thread of its own, as GLSurfaceView does on a
 * SurfaceView: it sets up EGL, calls its renderer when the surface is created or changed and for
 * each frame, runs queued events on the GL thread, and draws continuously or when requested.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Called only on the GL thread. onSurfaceCreated is called only when a new context is made.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    /**
     * Guards the pause, exit, render and surface state that both threads read.
     */
    private final Object lock = new Object();
    /**
     * First in, first out. The GL thread runs every queued event before it draws, one per pass.
     */
    private final List<Runnable> events = new ArrayList<>();
    private int eglContextClientVersion;
    /**
     * Defaults to 8-bit red, green and blue with a 16-bit depth buffer.
     */
    private int[] configSpec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
    private EGLContextFactory contextFactory;
    private Renderer renderer;
    private Thread glThread;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private int debugFlags;
    private boolean preserveEGLContextOnPause;
    /**
     * A single flag, so several requests made before the thread wakes produce one frame.
     */
    private boolean renderRequested;
    private boolean paused;
    /**
     * The GL thread's copy of paused. It is set only after the thread has let go of its surface
     * and context, so onPause can wait on it.
     */
    private boolean pausedOnGLThread;
    private boolean exit;
    /**
     * The view's current SurfaceTexture, or null. The GL thread compares it with the one its EGL
     * surface was made on.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Set when the size changes and cleared when a frame takes it, so onSurfaceChanged runs once
     * per change.
     */
    private boolean surfaceChanged;
    private int width;
    private int height;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Read when a context is made. 0 means no attribute list is passed, so EGL uses its default
     * client version.
     */
    public void setEGLContextClientVersion(int version) {
        eglContextClientVersion = version;
    }

    /**
     * Replaces the whole spec and adds alpha and stencil sizes.
     */
    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        configSpec = new int[]{EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_NONE};
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        contextFactory = factory;
    }

    public int getDebugFlags() {
        return debugFlags;
    }

    public void setDebugFlags(int debugFlags) {
        this.debugFlags = debugFlags;
    }

    public boolean getPreserveEGLContextOnPause() {
        return preserveEGLContextOnPause;
    }

    public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
        preserveEGLContextOnPause = preserveOnPause;
    }

    /** Starts the GL thread, which then calls the renderer. */
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        glThread = new Thread(this::runGLThread, "GLTextureView");
        glThread.start();
    }

    public void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    public void queueEvent(Runnable r) {
        synchronized (lock) {
            // Events run even while paused or with no surface, because the loop takes them before
            // checking either. An event may therefore run with no context current.
            events.add(r);
            lock.notifyAll();
        }
    }

    /**
     * Stops drawing and lets the surface go, and the context unless it is preserved on pause; as
     * GLSurfaceView does, it returns once the GL thread has done so.
     */
    public void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
            // Waits until the GL thread has echoed the pause. It stops waiting if that thread is
            // gone or exiting, and it does not wait at all on the GL thread itself, which would
            // wait forever. On interrupt it restores the interrupt flag and returns.
            while (glThread != null && glThread.isAlive() && glThread != Thread.currentThread() && !exit && !pausedOnGLThread) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void onResume() {
        synchronized (lock) {
            paused = false;
            // Requests one frame, so the surface is made again and drawn even in
            // RENDERMODE_WHEN_DIRTY.
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            surfaceTexture = surface;
            // Records the size through the size-change path; the nested synchronized re-enters the
            // lock it already holds.
            onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            this.width = width;
            this.height = height;
            surfaceChanged = true;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceDestroyed(surface);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void surfaceDestroyed(SurfaceTexture surface) {
        synchronized (lock) {
            // The GL thread sees the mismatch with its windowTexture and destroys its EGL surface.
            surfaceTexture = null;
            lock.notifyAll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The thread is read before the lock and joined after the lock is released, so the GL
        // thread can take the lock and see exit. The join is skipped on the GL thread itself.
        Thread thread = glThread;
        synchronized (lock) {
            exit = true;
            lock.notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.onDetachedFromWindow();
    }

    private void runGLThread() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, configSpec, configs, 1, new int[1]);
        EGLConfig config = configs[0];
        EGLContext context = null;
        EGLSurface surface = null;
        // The SurfaceTexture the current EGL surface was made on, kept so the loop can tell when
        // the view's texture changes.
        SurfaceTexture windowTexture = null;
        try {
            while (true) {
                Runnable event = null;
                boolean sizeChanged = false;
                int w = 0;
                int h = 0;
                synchronized (lock) {
                    while (true) {
                        if (exit) return;
                        if (!events.isEmpty()) {
                            // Takes one event per pass and runs it below, outside the lock, so UI
                            // calls are not blocked while it runs.
                            event = events.remove(0);
                            break;
                        }
                        // Drops the EGL surface on pause, or when the view's SurfaceTexture is
                        // gone or replaced. It unbinds first, so the surface is not current when
                        // it is destroyed.
                        if ((paused || surfaceTexture != windowTexture) && surface != null) {
                            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                            egl.eglDestroySurface(display, surface);
                            surface = null;
                            windowTexture = null;
                        }
                        // With preserveEGLContextOnPause the context survives, and on resume
                        // onSurfaceCreated is not called again.
                        if (paused && context != null && !preserveEGLContextOnPause) {
                            destroyContext(egl, display, context);
                            context = null;
                        }
                        // Comes after both releases, so onPause returns only once they are done.
                        if (pausedOnGLThread != paused) {
                            pausedOnGLThread = paused;
                            lock.notifyAll();
                        }
                        // Copies the size and the change flag under the lock, so the renderer gets
                        // a matching pair.
                        if (!paused && surfaceTexture != null && (renderRequested || renderMode == RENDERMODE_CONTINUOUSLY)) {
                            renderRequested = false;
                            windowTexture = surfaceTexture;
                            sizeChanged = surfaceChanged;
                            surfaceChanged = false;
                            w = width;
                            h = height;
                            break;
                        }
                        // Releases the lock until a notifyAll. An interrupt here ends the thread
                        // through the catch below.
                        lock.wait();
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                GL10 gl;
                // A context is made only if none is kept, but a surface is always made anew.
                // sizeChanged is forced, so onSurfaceChanged follows every new surface. With a
                // preserved context, a resume gives onSurfaceChanged and onDrawFrame but no
                // onSurfaceCreated.
                if (context == null || surface == null) {
                    boolean newContext = context == null;
                    if (newContext) context = createContext(egl, display, config);
                    surface = egl.eglCreateWindowSurface(display, config, windowTexture, null);
                    egl.eglMakeCurrent(display, surface, surface, context);
                    gl = (GL10) context.getGL();
                    if (newContext) renderer.onSurfaceCreated(gl, config);
                    sizeChanged = true;
                } else {
                    gl = (GL10) context.getGL();
                }
                if (sizeChanged) renderer.onSurfaceChanged(gl, w, h);
                renderer.onDrawFrame(gl);
                egl.eglSwapBuffers(display, surface);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on exit, on interrupt or on any exception, releasing the surface, the context
            // and the display in that order.
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
            }
            if (context != null) destroyContext(egl, display, context);
            egl.eglTerminate(display);
        }
    }

    private EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // A factory takes over completely. Otherwise, a version of 2 gives the attribute list
        // {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}.
        if (contextFactory != null) return contextFactory.createContext(egl, display, config);
        int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, eglContextClientVersion != 0 ? attributes : null);
    }

    private void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        if (contextFactory != null) {
            contextFactory.destroyContext(egl, display, context);
        } else {
            egl.eglDestroyContext(display, context);
        }
    }
}
