/*
 * Plain wrappers that hand a Try and an optional prefix to the Try's own logError or logWarning
 * and return whatever that call returns.
 */
package co.evrivik.logging

import co.evrivik.functional.Try

/**
 * Plain-function forms of Try.logError and Try.logWarning: the value, or null after logging the
 * error.
 */
fun <T> logError(result: Try<T>, prefix: String? = null): T? = result.logError(prefix)

fun <T> logWarning(result: Try<T>, prefix: String? = null): T? = result.logWarning(prefix)
