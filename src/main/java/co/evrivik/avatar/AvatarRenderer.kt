package co.evrivik.avatar

import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.math.Col
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.renderer.PlatformRenderingSurface

interface AvatarRenderer {

    /**
     * A failed reload is returned as a Try value instead of being thrown.
     */
    fun reloadAvatarMatrix(newMatrix: LoadedAvatarMatrix): Try<Unit>
    fun setLiveBlendshapes(blendshapes: Map<String, Float>, smoothing: Float = 0f)
    fun setAvatarPosition(position: Vec3, rotation: Quaternion, scale: Vec3, smoothing: Float = 0f)
    fun setBackgroundColor(color: Col)
    fun setBackgroundImageShrink(image: Image, backgroundColor: Col)
    fun setBackgroundImageStretch(image: Image)
    fun setBackgroundImageZoom(image: Image)

    fun stopAllAnimations()
    /**
     * Animations are addressed by name, as in stopAnimation. The optional onStopListener receives
     * a String.
     */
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
