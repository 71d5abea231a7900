/*
 * Left-pads integers to a fixed width and numbers each line of a string from zero.
 */
package co.evrivik.system

fun Int.format(digits: Int, padding: Char = '0'): String {
    val string = toString()
    // For example, 7 with 3 digits gives 007; strings already that long are returned unchanged.
    return if (string.length < digits) padding.toString().repeat(digits - string.length) + string else string
}

@Suppress("FunctionName")
inline fun String.numberedLines(digits: Int, padding: Char = '0'): String {
    return lines().withIndex().map {
        "${it.index.format(digits, padding)}: ${it.value}"
    }.joinToString("\n")
}
