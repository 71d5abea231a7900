/*
 * An immutable camera made of an origin, a view vector and an up vector, with an orbit flag and
 * radius. Every move, turn or setter returns a new Camera, and the factories and several turns
 * pass through orthoNormalized so that view, up and right stay perpendicular unit vectors. In
 * orbit mode origin is the focal point and eye sits orbitRadius behind it along view. Otherwise
 * eye is origin. The view matrix is built from eye, view and up.
 */
package co.evrivik.math

import co.evrivik.functional.flazy
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.acos

class Camera private constructor(
    val origin: Vec3,
    val view: Vec3,
    val up: Vec3,
    val orbit: Boolean,
    val orbitRadius: Float
) {

    companion object {
        fun lookTo(
            origin: Vec3,
            viewDirection: Vec3,
            upDirection: Vec3,
            orbit: Boolean = false,
            orbitRadius: Float = viewDirection.length()
        ) = Camera(
            origin,
            viewDirection,
            upDirection,
            orbit,
            orbitRadius
        ).orthoNormalized()

        /**
         * In orbit mode the target becomes origin, and orbitRadius defaults to the unnormalized
         * distance, so eye lands back on lookFrom: from (0,0,0) to (3,0,0) gives eye (3,0,0) -
         * (1,0,0)*3 = (0,0,0).
         */
        fun lookAt(
            lookFrom: Vec3,
            lookAt: Vec3,
            upDirection: Vec3,
            orbit: Boolean = false
        ) = lookTo(
            if (orbit) lookAt else lookFrom,
            lookAt - lookFrom,
            upDirection,
            orbit
        )
    }

    val eye by flazy { if (orbit) origin - (view * orbitRadius) else origin }

    val right by flazy { view cross up }

    val viewMatrix by flazy { Mat4.viewRH(eye, view, up) }

    /**
     * Rebuilds the frame with right = view × up, then up = right × view, so up loses any part
     * along view; axis fallbacks cover a view or right that cannot be normalized.
     */
    fun orthoNormalized(): Camera {
        val normView = view.normalized() ?: Vec3.xAxis
        val normRight = (normView cross up).normalized() ?: Vec3.yAxis
        val normUp = normRight cross normView

        return Camera(origin, normView, normUp, orbit, orbitRadius)
    }

    /**
     * Moves only origin, so in orbit mode the focal point and eye shift together.
     */
    fun forward(speed: Float = 1f) =
        Camera(origin + view * speed, view, up, orbit, orbitRadius)

    fun backward(speed: Float = 1f) =
        Camera(origin - view * speed, view, up, orbit, orbitRadius)

    fun right(speed: Float = 1f) =
        Camera(origin + right * speed, view, up, orbit, orbitRadius)

    fun left(speed: Float = 1f) =
        Camera(origin - right * speed, view, up, orbit, orbitRadius)

    /**
     * upOverride allows vertical travel along a fixed axis instead of the possibly tilted camera
     * up; orientation is kept.
     */
    fun up(speed: Float = 1f, upOverride: Vec3? = null) =
        Camera(origin + (upOverride?.normalized() ?: up) * speed, view, up, orbit, orbitRadius)

    fun down(speed: Float = 1f, upOverride: Vec3? = null) =
        Camera(origin - (upOverride?.normalized() ?: up) * speed, view, up, orbit, orbitRadius)

    /**
     * Without verticalUp, up is turned by the same angle as the view. With verticalUp, the change
     * is split into a horizontal and a vertical angle and passed to rotate without a zenith limit.
     */
    fun lookTo(viewDirection: Vec3, verticalUp: Vec3? = null): Camera {
        val view = viewDirection.normalized() ?: view
        if (verticalUp == null) {
            val dots = view dot this.view
            return when {
                // Views more than about 25 degrees apart in either direction keep the old up and
                // leave orthoNormalized to straighten it.
                dots.absoluteValue > 0.9f -> Camera(origin, view, up, orbit, orbitRadius)
                else ->
                    Camera(origin, view, this.up.mul(Quaternion.fromRotation(acos(dots), (this.view cross view).normalized() ?: this.right)), orbit, orbitRadius)
            }.orthoNormalized()
        } else {
            val vertical = verticalUp.normalized() ?: Vec3.zAxis
            val right = (this.view cross vertical).normalized() ?: this.right
            val newRight = (view cross vertical).normalized()
                ?: ((view cross up).normalized() ?: this.right)
            // The sign says whether the new right lies clockwise or counterclockwise around the
            // vertical.
            val horizontalAngle = acos(newRight dot right) * if( (right cross newRight) dot vertical >= 0) 1 else -1
            val currentVerticalAngle = acos(this.view dot vertical)
            val verticalAngle = acos(view dot vertical) - currentVerticalAngle
            return this.rotate(horizontalAngle, verticalAngle, vertical, null)
        }
    }

    fun lookAt(target: Vec3, verticalUp: Vec3? = null) =
        lookTo(target - origin, verticalUp)

    /**
     * zenithLimit is a fraction of π kept between the view and either pole: with 0.01, a current
     * angle of 0.5 and zenith 0.6 would give -0.1, so zenith shrinks to 0.5 - 0.0314 = 0.4686.
     */
    fun rotate(azimuth: Float, zenith: Float, verticalUp: Vec3 = Vec3.zAxis, zenithLimit: Float? = .01f): Camera {
        val zUp = verticalUp.normalized() ?: Vec3.zAxis

        val limitedZenith = if (zenithLimit != null) {
            val currentAngle = acos(zUp dot view)
            val newAngle = currentAngle - zenith

            when {
                newAngle < zenithLimit * PI -> currentAngle - zenithLimit * PI.toFloat()
                newAngle > (1 - zenithLimit) * PI -> currentAngle - (1 - zenithLimit) * PI.toFloat()
                else -> zenith
            }
        } else zenith

        val zRotation = Quaternion.fromRotation(azimuth, zUp) // around Z
        val yRotation = Quaternion.fromRotation(limitedZenith, (view cross zUp).normalized() ?: right) //around Y

        // One combined rotation is applied to both view and up, so their relation is preserved.
        val rotation = zRotation.mul(yRotation)

        return Camera(
            origin,
            view.mul(rotation),
            up.mul(rotation),
            orbit,
            orbitRadius
        )
    }

    /**
     * Heading, elevation and bank are applied in turn, each about an axis taken from the previous
     * step's result.
     */
    fun rotate(heading: Float, elevation: Float, bank: Float): Camera {
        val headingRotation = Quaternion.fromRotation(heading, up) // around Z

        val viewAfterHeading = view.mul(headingRotation)
        val rightAfterHeading = (viewAfterHeading cross up).normalized() ?: right

        val elevationRotation = Quaternion.fromRotation(elevation, rightAfterHeading) // around Y

        val viewAfterElevation = viewAfterHeading.mul(elevationRotation) // Y
        val upAfterElevation = up.mul(elevationRotation)

        val bankRotation = Quaternion.fromRotation(-bank, viewAfterElevation) //around Z'
        val upAfterBank = upAfterElevation.mul(bankRotation)

        return Camera(
            origin,
            viewAfterElevation,
            upAfterBank,
            orbit,
            orbitRadius
        )
    }

    fun withOrigin(origin: Vec3) = Camera(origin, view, up, orbit, orbitRadius)

    fun withView(view: Vec3) = Camera(origin, view, up, orbit, orbitRadius).orthoNormalized()

    /**
     * An up within about 0.8 degrees of parallel to view would make view × up degenerate, so the
     * camera is returned unchanged.
     */
    fun withUp(up: Vec3) =
        when (((up.normalized() ?: view) dot view).absoluteValue) {
            in 0f..0.9999f -> Camera(origin, view, up, orbit, orbitRadius).orthoNormalized()
            else -> this
        }

    /**
     * Toggling orbit keeps origin and changes only where eye is derived.
     */
    fun withOrbit(orbit: Boolean) = Camera(origin, view, up, orbit, orbitRadius)

    fun withOrbitRadius(orbitRadius: Float) = Camera(origin, view, up, orbit, orbitRadius)
}
