/*
 * Names a program's vertex and fragment shaders and their defines, which are empty by default.
 */
package co.evrivik.renderer.utils

data class ProgramConfig(
    val vertexName: String,
    val fragmentName: String,
    val vertexDefines: Iterable<ShaderDefine> = emptyList(),
    val fragmentDefines: Iterable<ShaderDefine> = emptyList()
)
