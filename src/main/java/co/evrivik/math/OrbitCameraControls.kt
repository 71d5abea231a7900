/*
 * Holds an immutable camera set up by lookAt from a base toward a target. Each tick returns a new
 * instance whose camera is rotated about the fixed axis in proportion to elapsed time. A
 * timeToRotate of zero leaves the camera still.
 */
package co.evrivik.math

class OrbitCameraControls private constructor(
    val camera: Camera,
    private val timeToRotate: Seconds,
    private val rotationalAxis: Vec3) {

    companion object {
        fun from(
            basePosition: Vec3,
            targetPosition: Vec3,
            timeToRotate: Seconds,
            rotationalAxis: Vec3 = Vec3.zAxis): OrbitCameraControls {
            return OrbitCameraControls(
                Camera.lookAt(basePosition, targetPosition, rotationalAxis, true),
                timeToRotate,
                rotationalAxis)
        }
    }

    // Updating

    fun tick(delta: Seconds) = OrbitCameraControls(
        if (timeToRotate != 0f) {
            // The angle is a full turn scaled by delta/timeToRotate, so 0.5 s of a 2 s period
            // gives PI.
            camera.rotate(delta * 2 * PIn / timeToRotate, 0f, rotationalAxis)
        } else {
            camera
        },
        timeToRotate,
        rotationalAxis)
}
