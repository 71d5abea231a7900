/*
 * Wraps a single Mat4 as a value type with structural equality.
 */
package co.evrivik.model

import co.evrivik.math.Mat4

data class Transform(
    val matrix: Mat4
)
