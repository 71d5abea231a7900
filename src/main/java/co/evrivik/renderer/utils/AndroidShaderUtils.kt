/*
 * Writes vectors and colours as shader constructor literals and maps shader locators to source
 * paths.
 */
package co.evrivik.renderer.utils

import co.evrivik.io.Path
import co.evrivik.math.Col
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.math.Vec4
import co.evrivik.renderer.Program

fun Vec2.toShaderString() = "vec2($x, $y)"

fun Vec3.toShaderString() = "vec3($x, $y, $z)"

fun Vec4.toShaderString() = "vec4($x, $y, $z, $w)"

fun Col.toShaderString() = "vec4($r, $g, $b, $a)"

fun platformShaderResolver(
    programConfig: ProgramConfig,
    shaderName: String,
    shaderSubdir: Path,
    locator: String,
    shaderProvider: (String) -> String
): String = when (locator) {
    // A locator made of shaderName plus the first or second Program extension is sent to the
    // config's vertex or fragment file under shaderSubdir, and any other locator is passed through
    // unchanged.
    shaderName + Program.extensions[0] -> shaderProvider(shaderSubdir.join(programConfig.vertexName + Program.extensions[0]).toString())
    shaderName + Program.extensions[1] -> shaderProvider(shaderSubdir.join(programConfig.fragmentName + Program.extensions[1]).toString())
    else -> shaderProvider(locator)
}
