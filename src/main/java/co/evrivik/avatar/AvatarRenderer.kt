/*
 * Declares the renderer contract for an avatar, including blendshapes, pose, background,
 * animations and drawing, and a factory that creates renderers. The factory keeps at most one
 * renderer per device string in a weak cache. Later requests for the same device get a clone of
 * the cached renderer instead of a newly created one.
 */
package co.evrivik.avatar

import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.io.Path
import co.evrivik.io.ResourceFileSystem
import co.evrivik.math.Col
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.system.SynchronizedCache
import co.evrivik.system.WeakCache

interface AvatarRenderer {

    fun reloadAvatarMatrix(newMatrix: LoadedAvatarMatrix): Try<Unit>
    fun setLiveBlendshapes(blendshapes: Map<String, Float>, smoothing: Float = 0f)
    fun setAvatarPosition(position: Vec3, rotation: Quaternion, scale: Vec3, smoothing: Float = 0f)
    fun setBackgroundColor(color: Col)
    fun setBackgroundImageShrink(image: Image, backgroundColor: Col)
    fun setBackgroundImageStretch(image: Image)
    fun setBackgroundImageZoom(image: Image)

    fun stopAllAnimations()
    fun startAnimation(
            animationName: String,
            numberOfRuns: Int? = null,
            startDelay: Float = 0f,
            onStopListener: ((String) -> Unit)? = null)
    fun stopAnimation(animationName: String)
    fun updateView(width: Int, height: Int)
    fun draw(surface: PlatformRenderingSurface)
    fun clone(): AvatarRenderer
}

/**
 * Keyed by the device's toString value.
 */
private val avatarRendererCache = SynchronizedCache<String, AvatarRenderer>(WeakCache(8))

internal val AVATAR_SHADER_PATH = Path("avatar/shaders")

fun createAvatarRenderer(avatarRendererConfig: AvatarRendererConfig): Try<AvatarRenderer> {
    val cacheKey = avatarRendererConfig.device.toString()
    // Popping removes the entry, and the fresh clone is pushed back in its place, so the cache
    // always holds the most recently handed-out renderer.
    val cachedRenderer = avatarRendererCache.pop(cacheKey)
    return if (cachedRenderer != null) {
        val renderer = cachedRenderer.clone()
        avatarRendererCache.push(cacheKey, renderer)
        Try.success(renderer)
    } else {
        // On a cache miss, a production renderer is created from bundled resources. When this
        // succeeds, that same instance is both cached and returned.
        AvatarRendererProduction.create(
            ResourceFileSystem(avatarRendererConfig.context),
            avatarRendererConfig.device,
            avatarRendererConfig.width,
            avatarRendererConfig.height
        ).also { result ->
            // Cache the new renderer; the original result is returned unchanged
            result.map { avatarRenderer ->
                avatarRendererCache.push(cacheKey, avatarRenderer)
            }
        }
    }
}
