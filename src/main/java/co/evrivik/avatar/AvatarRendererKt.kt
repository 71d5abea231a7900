@file:JvmName("AvatarRendererKt")

package co.evrivik.avatar

import co.evrivik.functional.Try
import co.evrivik.io.Path
import co.evrivik.io.ResourceFileSystem
import co.evrivik.system.SynchronizedCache
import co.evrivik.system.WeakCache

private val avatarRendererCache = SynchronizedCache<String, AvatarRenderer>(WeakCache(8))

internal val AVATAR_SHADER_PATH = Path("avatar/shaders")

fun createAvatarRenderer(avatarRendererConfig: AvatarRendererConfig): Try<AvatarRenderer> {
    // The cache slot is keyed by the device's string form.
    val cacheKey = avatarRendererConfig.device.toString()
    // A hit is replaced by its clone, which is both returned and cached; the next call clones that
    // instance.
    val cachedRenderer = avatarRendererCache.pop(cacheKey)
    return if (cachedRenderer != null) {
        val renderer = cachedRenderer.clone()
        avatarRendererCache.push(cacheKey, renderer)
        Try.success(renderer)
    } else {
        // Failures are returned without being cached.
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
