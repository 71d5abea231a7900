/*
 * Sends messages to Android's Log when their level is at or above a shared threshold, and tags
 * each one with the caller's location. When no exception is given, log builds a fresh one, and
 * getTag reads its frames to find the calling code.
 */
package co.evrivik.logging

import android.util.Log
import java.util.concurrent.atomic.AtomicReference

class Logger {
    companion object {
        /**
         * This is atomic so that any thread can change the threshold.
         */
        private val logLevelInternal = AtomicReference(LogLevel.Info)
        var logLevel: LogLevel
            get() = logLevelInternal.get()
            set(value) = logLevelInternal.set(value)

        // Builds a tag from the first frame outside the logging classes that has a source file.
        private fun getTag(e: Exception): String {
            if (e.stackTrace.isEmpty()) return "Logger"

            fun String.className() = split('.').last()

            val element = e
                .stackTrace
                .firstOrNull {
                    !it.className.contains("Logger") && !it.className.contains(e.stackTrace[0].className) && it.fileName != null
                }
                ?: return "Logger"

            return "${element.className.className()}.${element.methodName}(${element.fileName}:${element.lineNumber})"
        }

        fun log(level: LogLevel, message: String, logStackTrace: Exception? = null) {
            if (level < Logger.logLevel) return

            val tag = getTag(logStackTrace ?: Exception())
            when (level) {
                LogLevel.Debug -> Log.d(tag, message)
                LogLevel.Info -> Log.i(tag, message)
                LogLevel.Warning -> Log.w(tag, message)
                LogLevel.Error -> Log.e(tag, message)
            }

        }
    }
}
