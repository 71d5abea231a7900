package co.evrivik.math

import kotlin.math.tan

/**
 * Identity matrix (no transformation).
 *
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.identity(layout: MatrixLayout = MatrixLayout.default) =
        Mat2(TransformsAux.eye(2), layout)

/**
 * Identity matrix (no transformation).
 *
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.identity(layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.eye(3), layout)

/**
 * Identity matrix (no transformation).
 *
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.identity(layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.eye(4), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.scale(x : Double, y : Double = x, layout: MatrixLayout = MatrixLayout.default) =
        Mat2(TransformsAux.scale(numArrayOf(x, y), 2), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.scale(x : Float, y : Float = x, layout: MatrixLayout = MatrixLayout.default) =
    Mat2(TransformsAux.scale(numArrayOf(x, y), 2), layout)

/**
 * Scale transform.
 *
 * @param vec Scaling factors per axis.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.scale(vec : Vec2, layout: MatrixLayout = MatrixLayout.default) =
        Mat2(TransformsAux.scale(vec.elements, 2), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.scale(x : Double, y : Double = x, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.scale(numArrayOf(x, y), 3), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.scale(x : Float, y : Float = x, layout: MatrixLayout = MatrixLayout.default) =
    Mat3(TransformsAux.scale(numArrayOf(x, y), 3), layout)

/**
 * Scale transform.
 *
 * @param vec Scaling factors per axis.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.scale(vec : Vec2, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.scale(vec.elements, 3), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param z Z scaling factor, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.scale(x: Double, y: Double = x, z: Double = y, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.scale(numArrayOf(x, y, z), 3), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param z Z scaling factor, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.scale(x: Float, y: Float = x, z: Float = y, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.scale(numArrayOf(x, y, z), 3), layout)

/**
 * Scale transform.
 *
 * @param vec Scaling factors per axis.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.scale(vec : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.scale(vec.elements, 3), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param z Z scaling factor, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.scale(x: Double, y: Double = x, z: Double = y, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.scale(numArrayOf(x, y, z), 4), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor, defaults to [x].
 * @param z Z scaling factor, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.scale(x: Float, y: Float = x, z: Float = y, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.scale(numArrayOf(x, y, z), 4), layout)

/**
 * Scale transform.
 *
 * @param vec Scaling factors per axis.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.scale(vec : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.scale(vec.elements, 4), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor.
 * @param z Z scaling factor.
 * @param w W scaling factor.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.scale(x: Double, y: Double, z: Double, w: Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.scale(numArrayOf(x, y, z, w), 4), layout)

/**
 * Scale transform.
 *
 * @param x X scaling factor.
 * @param y Y scaling factor.
 * @param z Z scaling factor.
 * @param w W scaling factor.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.scale(x: Float, y: Float, z: Float, w: Float, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.scale(numArrayOf(x, y, z, w), 4), layout)

/**
 * Scale transform.
 *
 * @param vec Scaling factors per axis.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.scale(vec : Vec4, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.scale(vec.elements, 4), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.translate(x: Double, y: Double = x, layout: MatrixLayout = MatrixLayout.default) =
        Mat2(TransformsAux.translate(numArrayOf(x, y), 2, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.translate(x : Float, y : Float = x, layout: MatrixLayout = MatrixLayout.default) =
    Mat2(TransformsAux.translate(numArrayOf(x, y), 2, layout), layout)

/**
 * Translation transform.
 *
 * @param vec Translation movement.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.translate(vec : Vec2, layout: MatrixLayout = MatrixLayout.default) =
        Mat2(TransformsAux.translate(vec.elements, 2, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.translate(x: Double, y: Double = x, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.translate(numArrayOf(x, y), 3, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.translate(x : Float, y : Float = x, layout: MatrixLayout = MatrixLayout.default) =
    Mat3(TransformsAux.translate(numArrayOf(x, y), 3, layout), layout)

/**
 * Translation transform.
 *
 * @param vec Translation movement.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.translate(vec : Vec2, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.translate(vec.elements, 3, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param z Z translation amount, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.translate(x: Double, y: Double = x, z: Double = y, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.translate(numArrayOf(x, y, z), 3, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param z Z translation amount, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.translate(x : Float, y : Float = x, z : Float = y, layout: MatrixLayout = MatrixLayout.default) =
    Mat3(TransformsAux.translate(numArrayOf(x, y, z), 3, layout), layout)

/**
 * Translation transform.
 *
 * @param vec Translation movement.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.translate(vec : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.translate(vec.elements, 3, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param z Z translation amount, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.translate(x: Double, y: Double = x, z: Double = y, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.translate(numArrayOf(x, y, z), 4, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount, defaults to [x].
 * @param z Z translation amount, defaults to [y].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.translate(x : Float, y : Float = x, z : Float = y, layout: MatrixLayout = MatrixLayout.default) =
    Mat4(TransformsAux.translate(numArrayOf(x, y, z), 4, layout), layout)

/**
 * Translation transform.
 *
 * @param vec Translation movement.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.translate(vec : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.translate(vec.elements, 4, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount.
 * @param z Z translation amount.
 * @param w W translation amount.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.translate(x: Double, y: Double, z: Double, w: Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.translate(numArrayOf(x, y, z, w), 4, layout), layout)

/**
 * Translation transform.
 *
 * @param x X translation amount.
 * @param y Y translation amount.
 * @param z Z translation amount.
 * @param w W translation amount.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.translate(x : Float, y : Float, z : Float, w : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat4(TransformsAux.translate(numArrayOf(x, y, z, w), 4, layout), layout)

/**
 * Translation transform.
 *
 * @param vec Translation movement.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.translate(vec : Vec4, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.translate(vec.elements, 4, layout), layout)

/**
 * Rotation transform, Z-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.rotate(angle : Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat2(TransformsAux.rotZ(angle.toFloat(), 2, layout), layout)

/**
 * Rotation transform, Z-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat2.Companion.rotate(angle : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat2(TransformsAux.rotZ(angle, 2, layout), layout)

/**
 * Rotation transform, around X-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotateX(angle : Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.rotX(angle.toFloat(), 3, layout), layout)

/**
 * Rotation transform, around X-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotateX(angle : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat3(TransformsAux.rotX(angle, 3, layout), layout)

/**
 * Rotation transform, around Y-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotateY(angle : Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.rotY(angle.toFloat(), 3, layout), layout)

/**
 * Rotation transform, around Y-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotateY(angle : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat3(TransformsAux.rotY(angle, 3, layout), layout)

/**
 * Rotation transform, around Z-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotateZ(angle : Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.rotZ(angle.toFloat(), 3, layout), layout)

/**
 * Rotation transform, around Z-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotateZ(angle : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat3(TransformsAux.rotZ(angle, 3, layout), layout)

/**
 * Rotation transform around the X, Y and Z axes, combined as Rz * Ry * Rx.
 *
 * @param angleX Rotation angle around X-axis (in radians).
 * @param angleY Rotation angle around Y-axis (in radians).
 * @param angleZ Rotation angle around Z-axis (in radians).
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotate(angleX: Double, angleY: Double, angleZ: Double, layout: MatrixLayout = MatrixLayout.default) =
        rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))

/**
 * Rotation transform around the X, Y and Z axes, combined as Rz * Ry * Rx.
 *
 * @param angleX Rotation angle around X-axis (in radians).
 * @param angleY Rotation angle around Y-axis (in radians).
 * @param angleZ Rotation angle around Z-axis (in radians).
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotate(angleX: Float, angleY: Float, angleZ: Float, layout: MatrixLayout = MatrixLayout.default) =
        rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))

/**
 * Rotation transform around arbitrary axis.
 *
 * @param angle Angle in radians.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotate(angle : Double, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        axis.normalized()?.let { Mat3(
                TransformsAux.rot(angle.toFloat(), it.elements, 3, layout), layout) }
                ?: Mat3(TransformsAux.eye(3), layout)

/**
 * Rotation transform around arbitrary axis.
 *
 * @param angle Angle in radians.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotate(angle : Float, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
    axis.normalized()?.let { Mat3(
        TransformsAux.rot(angle, it.elements, 3, layout), layout) }
        ?: Mat3(TransformsAux.eye(3), layout)

/**
 * Rotation transform around arbitrary axis, using precalculated sine and cosine values.
 *
 * @param cosAngle Precalculated cosine value.
 * @param sinAngle Precalculated sine value.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotate(cosAngle : Double, sinAngle : Double, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        axis.normalized()?.let { Mat3(
                TransformsAux.rot(cosAngle.toFloat(), sinAngle.toFloat(), it.elements, 3, layout), layout) }
        ?: Mat3(TransformsAux.eye(3), layout)

/**
 * Rotation transform around arbitrary axis, using precalculated sine and cosine values.
 *
 * @param cosAngle Precalculated cosine value.
 * @param sinAngle Precalculated sine value.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotate(cosAngle : Float, sinAngle : Float, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
    axis.normalized()?.let { Mat3(
        TransformsAux.rot(cosAngle, sinAngle, it.elements, 3, layout), layout) }
        ?: Mat3(TransformsAux.eye(3), layout)

/**
 * Rotation transform from vector 'v1' to vector 'v2'.
 *
 * @param v1 Start vector.
 * @param v2 End vector.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat3.Companion.rotate(v1 : Vec3, v2 : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.rot(v1, v2, 3, layout), layout)

/**
 * Rotation transform around X-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotateX(angle : Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.rotX(angle.toFloat(), 4, layout), layout)

/**
 * Rotation transform around X-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotateX(angle : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat4(TransformsAux.rotX(angle, 4, layout), layout)

/**
 * Rotation transform around Y-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotateY(angle : Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.rotY(angle.toFloat(), 4, layout), layout)

/**
 * Rotation transform around Y-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotateY(angle : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat4(TransformsAux.rotY(angle, 4, layout), layout)

/**
 * Rotation transform around Z-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotateZ(angle : Double, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.rotZ(angle.toFloat(), 4, layout), layout)

/**
 * Rotation transform around Z-axis.
 *
 * @param angle Angle in radians.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotateZ(angle : Float, layout: MatrixLayout = MatrixLayout.default) =
    Mat4(TransformsAux.rotZ(angle, 4, layout), layout)

/**
 * Rotation transform around the X, Y and Z axes, combined as Rz * Ry * Rx.
 *
 * @param angleX Rotation angle around X-axis (in radians).
 * @param angleY Rotation angle around Y-axis (in radians).
 * @param angleZ Rotation angle around Z-axis (in radians).
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(angleX: Double, angleY: Double, angleZ: Double, layout: MatrixLayout = MatrixLayout.default) =
        rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))

/**
 * Rotation transform around the X, Y and Z axes, combined as Rz * Ry * Rx.
 *
 * @param angleX Rotation angle around X-axis (in radians).
 * @param angleY Rotation angle around Y-axis (in radians).
 * @param angleZ Rotation angle around Z-axis (in radians).
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(angleX: Float, angleY: Float, angleZ: Float, layout: MatrixLayout = MatrixLayout.default) =
        rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))

/**
 * Rotation transform around the X, Y and Z axes, combined as Rz * Ry * Rx.
 *
 * @param angleXYZ Rotation angle around each axis (in radians).
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(angleXYZ: Vec3, layout: MatrixLayout = MatrixLayout.default) =
        rotateZ(angleXYZ.z, layout).mul(rotateY(angleXYZ.y, layout)).mul(rotateX(angleXYZ.x, layout))

/**
 * Rotation transform around arbitrary axis.
 *
 * @param angle Angle in radians.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(angle : Double, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        axis.normalized()?.let { Mat4(
                TransformsAux.rot(angle.toFloat(), it.elements, 4, layout), layout) }
                ?: Mat4(TransformsAux.eye(4), layout)

/**
 * Rotation transform around arbitrary axis.
 *
 * @param angle Angle in radians.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(angle : Float, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        axis.normalized()?.let { Mat4(
        TransformsAux.rot(angle, it.elements, 4, layout), layout) }
                ?: Mat4(TransformsAux.eye(4), layout)

/**
 * Rotation transform around arbitrary axis, using precalculated sine and cosine values.
 *
 * @param cosAngle Precalculated cosine value.
 * @param sinAngle Precalculated sine value.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(cosAngle : Double, sinAngle : Double, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        axis.normalized()?.let { Mat4(
                TransformsAux.rot(cosAngle.toFloat(), sinAngle.toFloat(), it.elements, 4, layout), layout) }
                ?: Mat4(TransformsAux.eye(4), layout)

/**
 * Rotation transform around arbitrary axis, using precalculated sine and cosine values.
 *
 * @param cosAngle Precalculated cosine value.
 * @param sinAngle Precalculated sine value.
 * @param axis Rotation axis, will be normalized. If it cannot be normalized, the identity is returned.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(cosAngle : Float, sinAngle : Float, axis : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        axis.normalized()?.let { Mat4(
            TransformsAux.rot(cosAngle, sinAngle, it.elements, 4, layout), layout) }
                ?: Mat4(TransformsAux.eye(4), layout)

/**
 * Rotation transform from vector 'v1' to vector 'v2'.
 *
 * @param v1 Start vector.
 * @param v2 End vector.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.rotate(v1 : Vec3, v2 : Vec3, layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.rot(v1, v2, 4, layout), layout)

/**
 * View matrix, right-handed coordinate system.
 *
 * @param eye Viewer eye position (in world coordinates).
 * @param view Viewer look direction. Falls back to the Z axis if it cannot be normalized.
 * @param up Viewer up vector. Falls back to the X axis for the side vector if it is parallel to [view].
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.viewRH(eye: Vec3, view: Vec3, up: Vec3, layout: MatrixLayout = MatrixLayout.default) : Mat4 {
    // The basis Z axis points opposite the look direction, because in a right-handed view space
    // the viewer looks down -Z. A zero-length view vector cannot be normalized, so the Z axis is
    // used in its place.
    val z = (-view).normalized() ?: Vec3.zAxis
    // The side axis is perpendicular to both up and the backward axis. When up is parallel to
    // view, or up is zero, the cross product has no length and cannot be normalized. In that case
    // Vec3.xAxis is used as the side vector.
    val x = up.cross(z).normalized() ?: Vec3.xAxis
    // No normalization is needed when x came from the cross product: x is then a unit vector
    // perpendicular to the unit z, so z × x is already unit length. The order z × x, not x × z,
    // keeps the basis right-handed, with x × y = z.
    val y = z.cross(x)
    // NOTE! Storing the matrix data in TRANSPOSE!
    return Mat4(Vec4(x, -eye.dot(x)),
            Vec4(y, -eye.dot(y)),
            Vec4(z, -eye.dot(z)),
            Vec4.wAxis, layout.transposed)
        .transposedLayout()
}

/**
 * Orthographic projection matrix, right-handed coordinate system.
 *
 * @param w Projection width (in world coordinates).
 * @param h Projection height (in world coordinates).
 * @param zNear Closest distance projection plane.
 * @param zFar Farthest distance projection plane.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.orthoRH(w : Double, h : Double, zNear : Double, zFar : Double,
                           layout: MatrixLayout = MatrixLayout.default) =
    Mat4(TransformsAux.scale(numArrayOf(2.0f / w.toFloat(), 2.0f / h.toFloat(), 1.0f / (zNear.toFloat() - zFar.toFloat())), 4)
    .also { it[layout(3, 2, 4)] = zNear.toFloat() / (zNear.toFloat() - zFar.toFloat())
    }, layout)

/**
 * Orthographic projection matrix, right-handed coordinate system.
 *
 * @param w Projection width (in world coordinates).
 * @param h Projection height (in world coordinates).
 * @param zNear Closest distance projection plane.
 * @param zFar Farthest distance projection plane.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.orthoRH(w : Float, h : Float, zNear : Float, zFar : Float,
                           layout: MatrixLayout = MatrixLayout.default) =
    Mat4(TransformsAux.scale(numArrayOf(2f / w, 2f / h, 1f / (zNear - zFar)), 4)
        .also { it[layout(3, 2, 4)] = zNear / (zNear - zFar)
        }, layout)

/**
 * Perspective projection matrix, right-handed coordinate system.
 *
 * @param fov Vertical field-of-view in radians.
 * @param aspect Projection aspect ratio (width / height).
 * @param zNear Closest distance projection plane.
 * @param zFar Farthest distance projection plane.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.perspRH(fov : Double, aspect : Double, zNear : Double, zFar : Double,
                           layout: MatrixLayout = MatrixLayout.default) =
        FloatArray(16).let {
            // f is the cotangent of half the vertical field of view. For example, fov = π/2 gives
            // tan(π/4) = 1 and f = 1, while fov = π/3 gives tan(π/6) ≈ 0.577 and f ≈ 1.732. All
            // Double inputs are narrowed to Float first, so the matrix carries only Float
            // precision. A fov of 0 makes tan return 0 and f infinite.
            val f = 1.0f / tan(fov.toFloat() * .5f)
            // X is divided by the aspect ratio so that the horizontal extent is the vertical
            // extent times width / height. With f = 1 and aspect = 16 / 9 ≈ 1.778, this entry is
            // 0.5625.
            it[0] = f / aspect.toFloat()
            // Indices 0, 5 and 10 lie on the diagonal, which is the same under either layout, so
            // they need no layout() call. Every entry not assigned here keeps the zero that
            // FloatArray(16) starts with.
            it[5] = f
            // Depth scale for the [0, 1] depth range. With zNear = 1 and zFar = 100 it is 100 / (1
            // - 100) ≈ -1.0101. If zNear equals zFar, the Float division by zero yields an
            // infinity or NaN rather than throwing, and that value lands in the matrix.
            it[10] = zFar.toFloat() / (zNear.toFloat() - zFar.toFloat())
            // The (3,2) entry is off the diagonal, so its flat index depends on the layout, and
            // layout(3, 2, 4) picks the right slot for either ordering. This offset works with
            // it[10] and the -1 entry. After the divide by w = -z, view depth -zNear maps to 0 and
            // -zFar maps to 1. For example, with zNear = 1 and zFar = 100 the offset is 100 / -99
            // ≈ -1.0101. At z = -1 that gives -1.0101 * -1 - 1.0101 = 0.
            it[layout(3, 2, 4)] =
                    (zNear.toFloat() * zFar.toFloat()) / (zNear.toFloat() - zFar.toFloat())
            // Writing -1 here makes clip w equal to -z, so the perspective divide is by the
            // distance in front of the viewer along -Z. The (3,3) entry is never written and stays
            // 0, which keeps w free of any constant term.
            it[layout(2, 3, 4)] = -1f
            // The array is handed to Mat4 together with the same layout that the layout() index
            // calls used. Building it with a different layout would move the off-diagonal terms to
            // the transposed slots.
            Mat4(it, layout)
        }

/**
 * Perspective projection matrix, right-handed coordinate system.
 *
 * @param fov Vertical field-of-view in radians.
 * @param aspect Projection aspect ratio (width / height).
 * @param zNear Closest distance projection plane.
 * @param zFar Farthest distance projection plane.
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Mat4.Companion.perspRH(fov : Float, aspect : Float, zNear : Float, zFar : Float,
                           layout: MatrixLayout = MatrixLayout.default) =
        FloatArray(16).let {
            // f is the cotangent of half the vertical field of view. fov = π/2 gives f = 1, and
            // fov = π/3 gives f ≈ 1.732. A fov of 0 makes f infinite.
            val f = 1.0f / tan(fov * .5f)
            // The horizontal scale is f divided by width / height. For example, f = 1 with aspect
            // 1.778 gives 0.5625. An aspect of 0 makes this entry infinite.
            it[0] = f / aspect
            // Indices 0, 5 and 10 lie on the diagonal and are layout-independent. All other
            // unassigned entries stay at the zero FloatArray starts with.
            it[5] = f
            // Same depth scale as the Double overload. With zNear = 1 and zFar = 100 it is about
            // -1.0101. Equal planes give an infinity or NaN with no exception.
            it[10] = zFar / (zNear - zFar)
            // The position of this off-diagonal term depends on the layout, so it goes through
            // layout(3, 2, 4). Combined with it[10] and the -1 entry, it sends view depth -zNear
            // to 0 and -zFar to 1 after the perspective divide. With zNear = 1 and zFar = 100 it
            // is 100 / -99 ≈ -1.0101.
            it[layout(3, 2, 4)] = (zNear * zFar) / (zNear - zFar)
            // Clip w becomes -z, the viewer's distance along the -Z look direction. The untouched
            // (3,3) entry stays 0.
            it[layout(2, 3, 4)] = -1f
            // The same layout must be passed here as in the layout() index calls above. Otherwise
            // the two off-diagonal entries would end up transposed.
            Mat4(it, layout)
        }

/**
 * Convert quaternion to a rotation matrix.
 *
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Quaternion.toMat3(layout: MatrixLayout = MatrixLayout.default) =
        Mat3(TransformsAux.rot(this, 3, layout), layout)

/**
 * Convert quaternion to a rotation matrix.
 *
 * @param layout Matrix data layout.
 * @returns The equivalent matrix, with the specified layout.
 */
fun Quaternion.toMat4(layout: MatrixLayout = MatrixLayout.default) =
        Mat4(TransformsAux.rot(this, 4, layout), layout)
