/*
 * Top-level uniformData overloads; all but the Int one forward to the matching extension on the
 * value.
 */
package co.evrivik.renderer.utils

import co.evrivik.math.Col
import co.evrivik.math.Mat4
import co.evrivik.math.Vec3
import co.evrivik.math.Vec4
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.UniformDimension

// The uniformData extensions in the form their callers use, uniformData(x). A file of their own:
// beside the extensions they would have the same JVM signatures.

fun uniformData(value: Float) = value.uniformData()

/** An Int is uploaded as a single-component float uniform. */
fun uniformData(value: Int) = UniformData(floatArrayOf(value.toFloat()), UniformDimension.Vector1)

/**
 * value.uniformData() can bind only to the extension, never to this function, so there is no
 * recursion.
 */
fun uniformData(value: Vec3) = value.uniformData()

fun uniformData(value: Vec4) = value.uniformData()

fun uniformData(value: Col) = value.uniformData()

fun uniformData(value: Mat4) = value.uniformData()
