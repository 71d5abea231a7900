/*
 * Shapes a uniform element can take, each giving how many floats one element uses.
 */
package co.evrivik.renderer

sealed class UniformDimension private constructor(val floatCount: Int) {
    object Vector1: UniformDimension(1)
    object Vector2: UniformDimension(2)
    object Vector3: UniformDimension(3)
    object Vector4: UniformDimension(4)
    object Matrix2: UniformDimension(4)
    object Matrix3: UniformDimension(9)
    object Matrix4: UniformDimension(16)
}
