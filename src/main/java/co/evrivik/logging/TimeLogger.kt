/*
 * Appends the milliseconds elapsed since start to each message before passing it to Logger. For
 * example, start 1000 and now 1250 logs "load (250 ms)".
 */
package co.evrivik.logging

import co.evrivik.system.getTimeMillis

class TimeLogger(private val start: Long = getTimeMillis()) {
    fun log(level: LogLevel, message: String, logStackTrace: Exception? = null) {
        val delta = getTimeMillis() - start
        Logger.log(level, "$message ($delta ms)", logStackTrace)
    }

    fun debug(message: String) = log(LogLevel.Debug, message)
    fun info(message: String) = log(LogLevel.Info, message)
    fun warning(message: String) = log(LogLevel.Warning, message)
    fun error(message: String) = log(LogLevel.Error, message)
}
