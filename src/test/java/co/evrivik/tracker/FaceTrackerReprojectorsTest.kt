/*
 * Checks that the fixed-depth reprojector places a normalized image point and scale on the plane
 * at that depth.
 */
package co.evrivik.tracker

import co.evrivik.math.Vec2
import org.junit.Assert.assertEquals
import org.junit.Test

class FaceTrackerReprojectorsTest {
    @Test
    fun fixedZGivesPositionOnThePlaneAndScale() {
        // fov 90 at z 2: the visible plane is 4 high and 8 wide (aspect 2), so avatar width 1 is 1/8 of it.
        val result = FaceTrackerReprojectors.fixedZReprojector(90f, 2f, 1f, 2f).reproject(Vec2(0.75f, 0.25f), 0.5f)
        // Traced: x is (0.75 − 0.5) × 8 = 2, y is (0.25 − 0.5) × 4 = −1, and 0.5 of the 8-wide
        // plane is 4 avatar widths.
        assertEquals(2f, result.spatialPosition.x, 1e-5f)
        assertEquals(-1f, result.spatialPosition.y, 1e-5f)
        assertEquals(-2f, result.spatialPosition.z, 0f)
        assertEquals(4f, result.spatialScale, 1e-5f)
    }
}
