/*
 * Reads a file as lines, with read failures passed through.
 */
package co.evrivik.io

import co.evrivik.functional.Try

fun File.readLines(): Try<List<String>> {
    // "\r\n" comes first so that "a\r\nb" gives [a, b].
    return readAllText().map { it.split("\r\n", "\n", "\r") }
}
