/*
 * Carries the projection and view matrices for drawing particle-system debug output.
 */
package co.evrivik.renderer.effects

import co.evrivik.math.Mat4

data class ParticleSystemDebugRenderState(val projection: Mat4, val view: Mat4)
