/*
 * Builds a renderer configuration holding a wrapped context, a width and height, and a Device
 * created from a GLSurfaceView, a RendererView or an OpenGLContext. Each create overload calls a
 * matching private constructor, which builds a DeviceConfig, calls createDevice and unwraps the
 * result with getOrThrow. create catches the Exception this may throw and returns it as Try.Error.
 */
package co.evrivik.avatar

import android.content.Context
import android.opengl.GLSurfaceView
import co.evrivik.functional.Try
import co.evrivik.io.ApplicationContext
import co.evrivik.renderer.Device
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.RendererView
import co.evrivik.renderer.createDevice

class AvatarRendererConfig private constructor(
    context: Context,
    val width: Int,
    val height: Int,
    val device: Device,
) {

    /**
     * The Android Context is wrapped once per instance here, and the constructor keeps no other
     * reference to it.
     */
    val context: ApplicationContext = ApplicationContext(context)

    /**
     * The default glThread is evaluated on the calling thread, so with no argument the thread that
     * called create is passed into DeviceConfig.
     */
    private constructor(context: Context, width: Int, height: Int, glSurfaceView: GLSurfaceView, glThread: Thread = Thread.currentThread()) : this(
        context,
        width,
        height,
        createDevice(DeviceConfig(2, glSurfaceView, glThread)).getOrThrow(),
    )

    private constructor(context: Context, width: Int, height: Int, rendererView: RendererView) : this(
        context,
        width,
        height,
        createDevice(DeviceConfig(2, rendererView)).getOrThrow(),
    )

    private constructor(context: Context, width: Int, height: Int, openGLContext: OpenGLContext) : this(
        context,
        width,
        height,
        createDevice(DeviceConfig(2, openGLContext)).getOrThrow(),
    )

    companion object {

        fun create(context: Context, width: Int, height: Int, glSurfaceView: GLSurfaceView, glThread: Thread = Thread.currentThread()): Try<AvatarRendererConfig> =
            try {
                Try.Value(AvatarRendererConfig(context, width, height, glSurfaceView, glThread))
            } catch (e: Exception) {
                Try.Error(e)
            }

        fun create(context: Context, width: Int, height: Int, rendererView: RendererView): Try<AvatarRendererConfig> =
            try {
                Try.Value(AvatarRendererConfig(context, width, height, rendererView))
            } catch (e: Exception) {
                Try.Error(e)
            }

        fun create(context: Context, width: Int, height: Int, openGLContext: OpenGLContext): Try<AvatarRendererConfig> =
            try {
                Try.Value(AvatarRendererConfig(context, width, height, openGLContext))
            } catch (e: Exception) {
                Try.Error(e)
            }
    }
}
