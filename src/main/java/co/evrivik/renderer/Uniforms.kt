/*
 * Uploads a UniformData to a named uniform of a program and caches the uniform's location per
 * program. The dimension picks the glUniform call, and the float count divided by the element size
 * gives the array count.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import co.evrivik.logging.Logger
import co.evrivik.logging.warning

fun setUniform(program: Program, name: String, data: UniformData) {
    // A negative location is cached too, so the missing-uniform warning appears once per name per
    // program.
    val location = program.uniformLocationCache.getOrPut(name) {
        val uniform = GLES30.glGetUniformLocation(program.id, name)
        if (uniform < 0)
            Logger.warning("Uniform $name not found in shader ${program.locatorBase} (#${program.id}). Available uniforms: ${program.uniformNames}")
        uniform
    }

    if (location < 0)
        return

    // For example, 32 floats as Matrix4 give a count of 2; integer division drops any leftover
    // floats.
    val count = data.data.size / data.dimension.floatCount

    when (data.dimension) {
        UniformDimension.Vector1 -> GLES30.glUniform1fv(location, count, data.data, 0)
        UniformDimension.Vector2 -> GLES30.glUniform2fv(location, count, data.data, 0)
        UniformDimension.Vector3 -> GLES30.glUniform3fv(location, count, data.data, 0)
        UniformDimension.Vector4 -> GLES30.glUniform4fv(location, count, data.data, 0)
        // Passing false means no transpose, so matrix floats must be in column-major order.
        UniformDimension.Matrix2 -> GLES30.glUniformMatrix2fv(location, count, false, data.data, 0)
        UniformDimension.Matrix3 -> GLES30.glUniformMatrix3fv(location, count, false, data.data, 0)
        UniformDimension.Matrix4 -> GLES30.glUniformMatrix4fv(location, count, false, data.data, 0)
    }
}
