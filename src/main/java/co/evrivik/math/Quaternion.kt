/*
 * Stores a quaternion in the shared Vector storage as [i, j, k, r], with the real part last. It
 * provides Hamilton products, vector rotation, inverse, log/exp, slerp and spline interpolation,
 * and conversions to and from axis-angle, Euler angles and matrices. Matrix forms in both layouts
 * are held in flazy-delegated properties, and the one matching the other operand's layout is
 * chosen. Vector supplies the element-wise +, /, scalar *, unary minus, dot, length and normalized
 * used by log, quadrangle and slerp.
 */
package co.evrivik.math

import co.evrivik.functional.flazy
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

@Suppress("unused", "LocalVariableName", "PrivatePropertyName")
class Quaternion(elements: FloatArray) : Vector<Quaternion>(elements) {

    override fun factory(elements: FloatArray) = Quaternion(elements)

    /**
     * Both the Double and Float constructors take r first but store it last. The no-argument form
     * builds the identity (0, 0, 0, 1).
     */
    constructor(r: Double, i: Double, j: Double, k: Double) : this(floatArrayOf(i.toFloat(), j.toFloat(), k.toFloat(), r.toFloat()))
    constructor(r: Float, i: Float, j: Float, k: Float) : this(floatArrayOf(i, j, k, r))
    constructor(vec: Vec4) : this(vec.elements)
    constructor() : this(floatArrayOf(0f, 0f, 0f, 1f))

    val r: Float get() = elements[3]
    val i: Float get() = elements[0]
    val j: Float get() = elements[1]
    val k: Float get() = elements[2]
    val ijk: Vec3 get() = Vec3(i, j, k)
    val xyzw: Vec4 get() = Vec4(elements)

    fun withR(r: Float) = Quaternion(r, i, j, k)
    fun withI(i: Float) = Quaternion(r, i, j, k)
    fun withJ(j: Float) = Quaternion(r, i, j, k)
    fun withK(k: Float) = Quaternion(r, i, j, k)

    /**
     * Hamilton product this·rhs, which is not commutative. For unit rotations, rhs's rotation acts
     * first when the product rotates a vector.
     */
    fun mul(rhs: Quaternion): Quaternion {
        return factory(
            floatArrayOf(
                r * rhs.i + i * rhs.r + j * rhs.k - k * rhs.j,
                r * rhs.j - i * rhs.k + j * rhs.r + k * rhs.i,
                r * rhs.k + i * rhs.j - j * rhs.i + k * rhs.r,
                r * rhs.r - i * rhs.i - j * rhs.j - k * rhs.k
            )
        )
    }

    /**
     * Uses this quaternion's matrix in the same layout as rhs, so both operands share one layout.
     */
    fun mul(rhs: Mat4) = when (rhs.layout) {
        MatrixLayout.RowMajor -> mat4RowMajor.mul(rhs)
        MatrixLayout.ColumnMajor -> mat4ColumnMajor.mul(rhs)
    }

    fun mul(rhs: Mat3) = when (rhs.layout) {
        MatrixLayout.RowMajor -> mat3RowMajor.mul(rhs)
        MatrixLayout.ColumnMajor -> mat3ColumnMajor.mul(rhs)
    }

    @ElementWiseQuaternionMultiplication
    override fun times(rhs: Quaternion) = super.times(rhs)

    /**
     * Rotates rhs as v + r·t + ijk×t with t = 2·ijk×v, which avoids a full q·v·q⁻¹. It is a true
     * rotation only when this has unit length.
     */
    fun mul(rhs: Vec3): Vec3 {
        val T = (2 * ijk).cross(rhs)
        return rhs + r * T + ijk.cross(T)
    }

    /**
     * Divides the conjugate by the squared norm, so a unit quaternion just has its vector part
     * negated. The zero quaternion has no inverse and yields identity.
     */
    fun inverse(): Quaternion {
        val magSquared = r * r + i * i + j * j + k * k
        return if (magSquared == 0f) Quaternion() else
            factory(floatArrayOf(-i / magSquared, -j / magSquared, -k / magSquared, r / magSquared))
    }

    val mat3RowMajor: Mat3 by flazy { toMat3(MatrixLayout.RowMajor) }
    val mat3ColumnMajor: Mat3 by flazy { toMat3(MatrixLayout.ColumnMajor) }
    val mat4RowMajor: Mat4 by flazy { toMat4(MatrixLayout.RowMajor) }
    val mat4ColumnMajor: Mat4 by flazy { toMat4(MatrixLayout.ColumnMajor) }

    /**
     * For pure real input, a negative real gets angle π along i, and zero has no logarithm and
     * returns identity. Otherwise the real part is ln|q| and the vector part is the unit axis
     * times theta = atan2(|v|, r).
     */
    fun log(): Quaternion {
        if (i == 0f && j == 0f && k == 0f) {
            return when {
                r > 0 -> Quaternion(ln(r), 0f, 0f, 0f)
                r < 0 -> Quaternion(ln(-r), PI.toFloat(), 0f, 0f)
                else -> Quaternion() // q is undefined
            }
        }
        val length = sqrt(i * i + j * j + k * k)
        val theta = atan2(length, r)
        val coeff = theta / length
        return Quaternion(ln(this.length()), i * coeff, j * coeff, k * coeff)
    }

    /**
     * Computes e^r·(cos|v| + v̂·sin|v|). For example, r = 0 and v = (π/2, 0, 0) give cos ≈ 0 and i
     * = sin(π/2)/(π/2)·π/2 = 1, which is the unit i.
     */
    fun exp(): Quaternion {
        if (i == 0f && j == 0f && k == 0f) {
            return Quaternion(exp(r), 0f, 0f, 0f)
        }
        val length = sqrt(i * i + j * j + k * k)
        val scale = exp(r) * sin(length) / length
        return Quaternion(exp(r) * cos(length), i * scale, j * scale, k * scale)
    }

    /**
     * Builds the control point at this key from its neighbours as this·exp(−(log(this⁻¹q1) +
     * log(this⁻¹q2))/4).
     */
    private fun quadrangle(q1: Quaternion, q2: Quaternion): Quaternion {
        val invCenter = inverse()
        val q1Term = invCenter.mul(q1)
        val q2Term = invCenter.mul(q2)
        return mul(((q1Term.log() + q2Term.log()) / -4).exp())
    }

    /**
     * this and q2 are the segment ends, q1 is the key before and q3 the key after. The blend
     * weight 2t(1−t) is 0 at t = 0 and t = 1, so the curve passes through this and q2.
     */
    fun spline(q1: Quaternion, q2: Quaternion, q3: Quaternion, t: Float): Quaternion {
        val k1 = quadrangle(q1, q2)
        val k2 = q2.quadrangle(this, q3)
        return slerp(q2, t).slerp(k1.slerp(k2, t), 2 * t * (1 - t))
    }

    /**
     * Normalizes both ends first, and a zero end becomes identity. A t outside (0, 1) returns that
     * end. q1 is negated when the dot is negative, so the shorter arc is taken. Example: with t =
     * 0.5 and dot 0, angle is π/2 and both weights are sin(π/4) ≈ 0.707.
     */
    fun slerp(q: Quaternion, t: Float): Quaternion {
        val q0 = normalized() ?: Quaternion()
        var q1 = q.normalized() ?: Quaternion()
        if (t <= 0) return q0
        if (t >= 1) return q1
        var cosTheta = q0.dot(q1)
        if (cosTheta < 0) {
            cosTheta = -cosTheta
            q1 = -q1
        }
        val dotThreshold = 0.9995
        // Near-parallel ends make sin(angle) tiny, so a normalized linear blend is used instead.
        if (cosTheta > dotThreshold) {
            return (q0 * (1 - t) + q1 * t).normalized() ?: q0
        }
        val angle = acos(cosTheta)
        val coeff = 1f / sin(angle)
        val w1 = sin((1 - t) * angle) * coeff
        val w2 = sin(t * angle) * coeff
        return (w1 * q0 + w2 * q1).normalized() ?: Quaternion()
    }

    /**
     * Returns (angle, unit axis) and expects a unit quaternion so that r lies in [−1, 1] for acos.
     * A near-zero vector part means the angle is about 0, and the x axis stands in as the axis.
     */
    fun toRotation(): Pair<Float, Vec3> {
        val theta = 2.0f * acos(r)
        val length = sqrt(i * i + j * j + k * k)
        return if (length < 1e-4) {
            theta to Vec3.xAxis
        } else {
            theta to Vec3(i / length, j / length, k / length)
        }
    }

    /**
     * Uses the same angle convention as fromEuler, returning the rotations about x, y and z in
     * that order.
     */
    fun toEuler(): Vec3 {
        val a = 2f * (r * i + j * k)
        val b = 1f - 2f * (i * i + j * j)
        val pitch = atan2(a, b)
        val c = 2f * (r * j - k * i)
        // clamp to +/- 90 degrees where asin would be out of range
        val roll = if (c.absoluteValue >= 1f) c.sign * (PI / 2).toFloat() else asin(c)
        val d = 2f * (r * k + i * j)
        val e = 1f - 2f * (j * j + k * k)
        val yaw = atan2(d, e)
        return Vec3(pitch, roll, yaw)
    }

    companion object {
        /**
         * The axis must be unit length for a unit result. For example, angle π about (0, 0, 1)
         * gives r = 0 and k = 1.
         */
        fun fromRotation(angle: Float, x: Float, y: Float, z: Float): Quaternion {
            val half = angle / 2
            val sin = sin(half)
            val cos = cos(half)
            return Quaternion(cos, x * sin, y * sin, z * sin)
        }
        fun fromRotation(angle: Float, vec: Vec3) = fromRotation(angle, vec.x, vec.y, vec.z)

        /**
         * Builds the quaternion from half-angle sines and cosines of radian rotations about x, y
         * and z.
         */
        fun fromEuler(x: Float, y: Float, z: Float): Quaternion {
            val cx = cos(x / 2)
            val sx = sin(x / 2)
            val cy = cos(y / 2)
            val sy = sin(y / 2)
            val cz = cos(z / 2)
            val sz = sin(z / 2)
            return Quaternion(
                cx * cy * cz + sx * sy * sz,
                sx * cy * cz - cx * sy * sz,
                cx * sy * cz + sx * cy * sz,
                cx * cy * sz - sx * sy * cz
            )
        }
        fun fromEuler(vec: Vec3) = fromEuler(vec.x, vec.y, vec.z)

        fun fromMatrix(mat: Mat4) = mat.quaternion()
    }
}
