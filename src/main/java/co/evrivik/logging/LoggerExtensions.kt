/*
 * Short helpers over Logger: one per level, exception logging with stack traces, and unwrapping of
 * Try or Future-of-Try that logs a failure and yields null. The Future forms map the eventual
 * result through the Try forms.
 */
@file:JvmName("LoggerKt")

package co.evrivik.logging

import co.evrivik.async.Future
import co.evrivik.functional.Try

fun Logger.Companion.time() = TimeLogger()

fun Logger.Companion.debug(message: String) = log(LogLevel.Debug, message)
fun Logger.Companion.info(message: String) = log(LogLevel.Info, message)
fun Logger.Companion.warning(message: String) = log(LogLevel.Warning, message)
fun Logger.Companion.error(message: String) = log(LogLevel.Error, message)

/**
 * The message is the exception's toString() followed by its frames, one per line.
 */
fun Logger.Companion.error(error: Exception) = log(LogLevel.Error, "$error\n${stacktrace(error)}")
fun Logger.Companion.error(message: String, error: Exception) = log(LogLevel.Error, "$message: $error\n${stacktrace(error)}")

private fun <T> Try<T>.logFailure(level: LogLevel, prefix: String? = null, logStackTrace: Exception? = null): T? =
    when (this) {
        is Try.Value -> value
        is Try.Error -> {
            // Only Error-level failures carry the stack trace; lower levels log just the error
            // text.
            val s = if (level == LogLevel.Error) "\n${stacktrace(error)}" else ""
            // Without a prefix, the whole Try's toString() is logged instead of the error.
            Logger.log(
                level,
                if (prefix == null) toString()
                else "$prefix: $error $s",
                logStackTrace
            )
            // A failure becomes null, so callers can fall back with the elvis operator.
            null
        }
    }

private fun <T> Future<Try<T>>.logFailure(level: LogLevel, prefix: String? = null) = useOriginalQueueAndMap {
    it.logFailure(level, prefix)
}

fun <T> Try<T>.logError(prefix: String? = null): T? = logFailure(LogLevel.Error, prefix)

fun <T> Try<T>.logWarning(prefix: String? = null): T? = logFailure(LogLevel.Warning, prefix)

fun <T> Try<T>.logInfo(prefix: String? = null): T? = logFailure(LogLevel.Info, prefix)

fun <T> Try<T>.logDebug(prefix: String? = null): T? = logFailure(LogLevel.Debug, prefix)

fun <T> Future<Try<T>>.logError(prefix: String? = null) = logFailure(LogLevel.Error, prefix)

fun <T> Future<Try<T>>.logWarning(prefix: String? = null) = logFailure(LogLevel.Warning, prefix)

fun <T> Future<Try<T>>.logInfo(prefix: String? = null) = logFailure(LogLevel.Info, prefix)

fun <T> Future<Try<T>>.logDebug(prefix: String? = null) = logFailure(LogLevel.Debug, prefix)
