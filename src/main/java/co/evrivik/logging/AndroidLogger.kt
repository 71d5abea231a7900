/*
 * Renders an exception's stack frames as text, one frame per line.
 */
package co.evrivik.logging

internal fun stacktrace(e: Exception) = e.stackTrace.joinToString("\n")
