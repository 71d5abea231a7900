/*
 * Converts floats, doubles, vectors, colors, matrices and collections of them into UniformData,
 * which pairs a float array with a UniformDimension tag saying how the floats group into one
 * value. Single values use their own floatArray(). Collections map each element to its
 * floatArray() and combine the results with flatten, so one UniformData carries all elements under
 * the element's dimension.
 */
package co.evrivik.renderer.utils

import co.evrivik.math.Col
import co.evrivik.math.Mat2
import co.evrivik.math.Mat3
import co.evrivik.math.Mat4
import co.evrivik.math.Vec1
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.math.Vec4
import co.evrivik.math.flatten
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.UniformDimension

fun Float.uniformData(): UniformData {
    return UniformData(floatArrayOf(this), UniformDimension.Vector1)
}

/**
 * The Double is narrowed to Float, so precision beyond Float is lost.
 */
fun Double.uniformData(): UniformData {
    return UniformData(floatArrayOf(this.toFloat()), UniformDimension.Vector1)
}

fun Vec1.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Vector1)
}

fun Vec2.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Vector2)
}

fun Vec3.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Vector3)
}

fun Vec4.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Vector4)
}

/**
 * A color is tagged Vector4, the same as a Vec4.
 */
fun Col.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Vector4)
}

fun Mat2.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Matrix2)
}

fun Mat3.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Matrix3)
}

fun Mat4.uniformData(): UniformData {
    return UniformData(floatArray(), UniformDimension.Matrix4)
}

/**
 * Each Float is one Vector1 component, so a list of n floats gives n scalar values.
 */
fun Collection<Float>.uniformData(): UniformData {
    return UniformData(toFloatArray(), UniformDimension.Vector1)
}

fun Array<Float>.uniformData(): UniformData {
    return UniformData(toFloatArray(), UniformDimension.Vector1)
}

/**
 * The unused, defaulted dummy parameter has a different type in each collection overload, so the
 * overloads keep distinct JVM signatures after Collection's type argument is erased; callers never
 * pass it.
 */
@Suppress("UNUSED_PARAMETER")
fun Collection<Vec1>.uniformData(dummy: Vec1? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Vector1)
}

@Suppress("UNUSED_PARAMETER")
fun Collection<Vec2>.uniformData(dummy: Vec2? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Vector2)
}

@Suppress("UNUSED_PARAMETER")
fun Collection<Vec3>.uniformData(dummy: Vec3? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Vector3)
}

@Suppress("UNUSED_PARAMETER")
fun Collection<Vec4>.uniformData(dummy: Vec4? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Vector4)
}

@Suppress("UNUSED_PARAMETER")
fun Collection<Col>.uniformData(dummy: Col? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Vector4)
}

@Suppress("UNUSED_PARAMETER")
fun Collection<Mat2>.uniformData(dummy: Mat2? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Matrix2)
}

@Suppress("UNUSED_PARAMETER")
fun Collection<Mat3>.uniformData(dummy: Mat3? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Matrix3)
}

@Suppress("UNUSED_PARAMETER")
fun Collection<Mat4>.uniformData(dummy: Mat4? = null): UniformData {
    return UniformData(map {
        it.floatArray()
    }.flatten(), UniformDimension.Matrix4)
}
