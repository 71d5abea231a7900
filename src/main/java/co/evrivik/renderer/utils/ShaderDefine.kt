/*
 * Builds the text of a preprocessor macro block from a name and a typed value, and toString
 * returns that text. Each secondary constructor formats its value and delegates to the primary
 * constructor. A Boolean true defines the bare name only if it is not already defined. A false
 * removes any existing definition. Valued forms first undefine the name, so the new value replaces
 * an earlier one.
 */
package co.evrivik.renderer.utils

import co.evrivik.math.Col
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.math.Vec4

/**
 * A class representing a shader macro.
 */
data class ShaderDefine
@PlainTextShaderInjection constructor(val text: String) {
    constructor(name: String, value: Boolean) : this(
            if (value) {
                define(name)
            } else {
                undefine(name)
            }
    )

    constructor(name: String, value: String) : this(define(name, value))
    constructor(name: String, parameters: String, value: String) : this(define(name, parameters, value))
    // Numbers use Kotlin's own toString, so 1.0f becomes "1.0".
    constructor(name: String, value: Int) : this(define(name, value.toString()))
    constructor(name: String, value: Float) : this(define(name, value.toString()))
    constructor(name: String, value: Double) : this(define(name, value.toString()))

    constructor(name: String, value: Vec2) : this(define(name, value.toShaderString()))
    constructor(name: String, value: Vec3) : this(define(name, value.toShaderString()))
    constructor(name: String, value: Vec4) : this(define(name, value.toShaderString()))
    constructor(name: String, value: Col) : this(define(name, value.toShaderString()))

    override fun toString() = text

    private companion object {
        fun undefine(name: String) = "\n#ifdef $name\n#undef $name\n#endif\n"

        fun define(name: String) = "\n#ifndef $name\n#define $name\n#endif\n"

        /**
         * For example, define("N", "4") gives the ifdef/undef/endif block for N, followed by
         * "#define N 4".
         */
        fun define(name: String, value: String) = "${undefine(name)}\n\n#define $name $value\n"

        fun define(name: String, parameters: String, value: String) = "${undefine(name)}\n\n#define $name($parameters) $value\n"
    }
}
