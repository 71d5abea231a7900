/*
 * Multiplies matrices and vectors by a quaternion on the right, and extracts a quaternion from the
 * top-left 3×3 block of a Mat3 or Mat4. Matrix products convert the quaternion to this matrix's
 * layout. Extraction estimates each component from diagonal sums or off-diagonal differences.
 */
@file:JvmName("QuaternionKt")

package co.evrivik.math

import kotlin.math.sqrt
import kotlin.math.withSign

@Suppress("unused", "UNCHECKED_CAST")
fun Mat3.mul(rhs: Quaternion) = when (layout) {
    MatrixLayout.RowMajor -> this.mul(rhs.mat3RowMajor)
    MatrixLayout.ColumnMajor -> this.mul(rhs.mat3ColumnMajor)
}

fun Mat4.mul(rhs: Quaternion) = when (layout) {
    MatrixLayout.RowMajor -> this.mul(rhs.mat4RowMajor)
    MatrixLayout.ColumnMajor -> this.mul(rhs.mat4ColumnMajor)
}

/**
 * Rotates this by rhs with the same formula as Quaternion.mul(Vec3).
 */
fun Vec3.mul(rhs: Quaternion): Vec3 {
    val T = (2 * rhs.ijk).cross(this)
    return this + rhs.r * T + rhs.ijk.cross(T)
}

fun Mat3.quaternion() = quaternion(elements, layout, order)
fun Mat4.quaternion() = quaternion(elements, layout, order)

/**
 * layout(a, b, order) gives the flat index of an off-diagonal entry. Diagonal entries index
 * a·order + a directly because that index is the same in either layout. r is never negative, and
 * i, j, k take their signs from differences of mirrored entries.
 */
private fun quaternion(elements: FloatArray, layout: MatrixLayout, order: Int): Quaternion {
    // subtraction terms (used for computing imaginary/i,j,k parts)
    val subXY = -elements[layout(1, 0, order)] + elements[layout(0, 1, order)]
    val subZX = -elements[layout(0, 2, order)] + elements[layout(2, 0, order)]
    val subYZ = -elements[layout(2, 1, order)] + elements[layout(1, 2, order)]

    // addition terms
    val addXY = elements[layout(1, 0, order)] + elements[layout(0, 1, order)]
    val addZX = elements[layout(0, 2, order)] + elements[layout(2, 0, order)]
    val addYZ = elements[layout(2, 1, order)] + elements[layout(1, 2, order)]

    // squared
    val subXY2 = subXY * subXY
    val subZX2 = subZX * subZX
    val subYZ2 = subYZ * subYZ
    val addXY2 = addXY * addXY
    val addZX2 = addZX * addZX
    val addYZ2 = addYZ * addYZ

    // diagonal
    val c00 = elements[0]
    val c11 = elements[order + 1]
    val c22 = elements[2 * order + 2]

    val trace = c00 + c11 + c22

    // Each component uses 1 plus its diagonal combination when that combination is positive, and
    // otherwise an off-diagonal estimate. For the identity, trace 3 gives r = sqrt(4)·0.5 = 1,
    // while for i, c00−c11−c22 = −1 sends it to the other branch, giving 0/4 = 0.
    val r = sqrt(
        if (trace > 0) 1 + trace
        else (subYZ2 + subZX2 + subXY2) / (3 - trace)
    ) * 0.5f

    val i = sqrt(
        if (c00 - c11 - c22 > 0) {
            1 + (c00 - c11 - c22)
        } else (subYZ2 + addZX2 + addXY2) / (3 - (c00 - c11 - c22))
    ).withSign(subYZ) * 0.5f

    val j = sqrt(
        if (-c00 + c11 - c22 > 0) {
            1 + (-c00 + c11 - c22)
        } else (subZX2 + addYZ2 + addXY2) / (3 - (-c00 + c11 - c22))
    ).withSign(subZX) * 0.5f

    val k = sqrt(
        if (-c00 - c11 + c22 > 0) {
            1 + (-c00 - c11 + c22)
        } else (addYZ2 + addZX2 + subXY2) / (3 - (-c00 - c11 + c22))
    ).withSign(subXY) * 0.5f

    return Quaternion(r, i, j, k)
}
