/*
 * Expands #include directives recursively. It fetches each file's text through shaderProvider and
 * splices the included source in place of the directive. A set of normalized locators is shared
 * across one top-level call, so each file is inserted at most once.
 */
package co.evrivik.renderer.utils

import co.evrivik.io.Path

class ShaderPreprocessor(
        val shaderProvider: (String) -> String,
        val absoluteBase: Path = Path("")
) {
    private companion object {
        /**
         * The lookbehind skips a directive directly after //. Group 2 captures an angle-bracket
         * path and group 3 a quoted path.
         */
        val regex = Regex("""(?<!//)#include (<([^>]+)>|"([^"]+)")""")
    }

    private fun process(
            locator: String,
            included: MutableSet<String>
    ): String {
        val normalizedLocator = Path(locator).normalized().toString()
        // Checking before fetching also breaks cycles: if a includes b and b includes a, the inner
        // include of a becomes empty text.
        if (normalizedLocator in included) {
            return ""
        } else {
            included.add(normalizedLocator)
        }

        val sourceCode = shaderProvider(locator)
        val shaderDirectory = Path(locator).directory()

        // <...> includes resolve against the absolute base, "..." includes against the including shader's directory
        return sourceCode.replace(regex) { match ->
            if (match.groupValues[2].isNotEmpty()) {
                process(absoluteBase.join(match.groupValues[2]).toString(), included)
            } else if (match.groupValues[3].isNotEmpty()) {
                process(shaderDirectory.join(match.groupValues[3]).toString(), included)
            } else {
                match.value
            }
        }
    }


    /**
     * Each top-level call starts with a fresh set, so every shader gets its own includes.
     */
    fun process(locator: String) = process(locator, mutableSetOf())
}
