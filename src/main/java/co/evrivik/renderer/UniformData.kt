/*
 * Pairs flat float values with the shape that groups them into elements.
 */
package co.evrivik.renderer

class UniformData(val data: FloatArray, val dimension: UniformDimension)
