/*
 * Checks a Camera built by lookAt: its view matrix takes the eye to the origin and the target 5
 * units down -z, forward moves the eye along the view, re-aiming changes the view, and orbit
 * controls turn the eye around the target.
 */
package co.evrivik.math

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class CameraTest {
    private fun eq(expected: FloatArray, actual: Vec<*>) = assertArrayEquals(expected, actual.floatArray(), 1e-4f)

    @Test
    fun cameraMovesLooksOrbitsAndGivesItsView() {
        // The eye sits 5 below the origin on y and looks at it with z up, so the view direction is
        // +y.
        val camera = Camera.lookAt(Vec3(0f, -5f, 0f), Vec3.zero, Vec3.zAxis)
        eq(floatArrayOf(0f, 0f, 0f, 1f), Vec3(0f, -5f, 0f).xyzw.mul(camera.viewMatrix))
        eq(floatArrayOf(0f, 0f, -5f, 1f), Vec3.zero.xyzw.mul(camera.viewMatrix))
        // Moving forward 2 along +y takes y from -5 to -3.
        eq(floatArrayOf(0f, -3f, 0f), camera.forward(2f).eye)
        eq(floatArrayOf(1f, 0f, 0f), camera.lookAt(Vec3(5f, -5f, 0f)).view)
        eq(floatArrayOf(-1f, 0f, 0f), camera.lookAt(Vec3(-5f, -5f, 0f), Vec3.zAxis).view)

        // A quarter of a 4 s turn takes the eye a quarter round the target, still looking at it.
        val orbit = OrbitCameraControls.from(Vec3(0f, -5f, 0f), Vec3.zero, 4f).tick(1f).camera
        eq(floatArrayOf(5f, 0f, 0f), orbit.eye)
        eq(floatArrayOf(0f, 0f, -5f, 1f), Vec3.zero.xyzw.mul(orbit.viewMatrix))
    }
}
