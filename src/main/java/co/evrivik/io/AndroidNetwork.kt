/*
 * Network helpers: an asynchronous reachability probe returning a Future, and a parser turning
 * HTTP date strings into epoch milliseconds.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.functional.Try
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.URL
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * US locale keeps day and month names in English whatever the device locale.
 */
private val lastModifiedFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)

fun isServerAvailable(address: String, dispatchQueue: DispatchQueue = ioDispatchQueue): Future<Boolean> =
    Future.async(dispatchQueue) {
        try {
            // Scheme-less addresses, such as a bare host, are tried over plain http.
            val url = URL(
                if (address.startsWith("http://") || address.startsWith("https://"))
                    address else "http://$address"
            )
            val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
            // One-second timeouts make unreachable servers report false quickly.
            connection.connectTimeout = 1000
            connection.readTimeout = 1000
            connection.connect()
            // Opening the stream performs the request; any exception, including an HTTP error
            // status, yields false.
            connection.getInputStream().close()
            true
        } catch (e: Exception) {
            false
        }
    }

fun parseHttpDate(date: String): Try<Long> =
    try {
        // SimpleDateFormat is not thread-safe, and I/O queue workers parse dates at the same time.
        val time = synchronized(lastModifiedFormat) { lastModifiedFormat.parse(date) }?.time
            ?: throw Exception("Could not parse HTTP date $date to timestamp")
        Try.Value(time)
    } catch (e: Exception) {
        Try.Error(e)
    }
