// Stand-in for json-schema-serialization's schema annotations (com.github.ricky12awesome.jss,
// served by no Maven registry). Only the annotations the avatar data classes use; they only mark
// properties for a JSON schema and do nothing at run time. The data classes call Description,
// StringEnum and PropertyNames in two forms, vararg ("a", "b") and upstream's array (["a"]), which
// no one declaration takes: the array forms stand in Arrays.
package com.github.ricky12awesome.jss

import kotlin.reflect.KClass

annotation class JsonSchema {
    annotation class Description(vararg val lines: String)
    annotation class StringEnum(vararg val values: String)
    annotation class PropertyNames(vararg val names: String)
    annotation class OpenEnum
    annotation class FloatRange(val min: Double, val max: Double)
    annotation class Pattern(val pattern: String)
    annotation class Definition(val id: String)
    annotation class SumType(val types: Array<KClass<*>>)

    annotation class Arrays {
        annotation class Description(val lines: Array<out String>)
        annotation class StringEnum(val values: Array<out String>)
        annotation class PropertyNames(val names: Array<out String>)
    }
}
