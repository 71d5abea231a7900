/*
 * Lists the per-particle physics textures, each with its pixel format and the shader uniform it
 * binds to.
 */
package co.evrivik.renderer.effects

import co.evrivik.renderer.PixelFormat

enum class PhysicsBuffers(
  private val frameBufferName: String,
  val format: PixelFormat,
  val shaderUniformName: String
) {
  POSITION("physPosition", PixelFormat.RGBAHalf, "positionTexture"),
  VELOCITY("physVelocity", PixelFormat.RGBAHalf, "velocityTexture"),
  LIFE_SPAN("physLifeSpan", PixelFormat.RGBAHalf, "lifeSpanTexture"),
  ROTATION("physRotation", PixelFormat.RGBAHalf, "rotationTexture"),
  ANGULAR_VELOCITY("physAngularVelocity", PixelFormat.RFloat, "angularVelocityTexture");

  /**
   * Prefixes the system name, e.g. system "smoke" with POSITION gives "smoke.physPosition".
   */
  fun frameBufferName(systemName: String) = "$systemName.$frameBufferName"
}
