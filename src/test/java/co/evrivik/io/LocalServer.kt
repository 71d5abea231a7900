/*
 * Provides a loopback HTTP server and helpers shared by the io tests. Tests fill files and dates
 * before making requests, and the handler reads them on the server's own threads, so the maps and
 * counters are concurrent types. httpDate formats Last-Modified headers and index dates, await
 * blocks on a Future, and text reads a whole file as a string.
 */
package co.evrivik.io

import co.evrivik.async.Future
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A loopback HTTP server for tests: serves [files] by path, with a Last-Modified header where
 * [dates] has one. The first [truncate] GETs send a body cut short. Port 0 takes a free one.
 */
class LocalServer(port: Int = 0) {
    val files = ConcurrentHashMap<String, ByteArray>()
    val dates = ConcurrentHashMap<String, Long>()
    /**
     * Decremented on every GET that finds a body, even below zero; only a value above zero before
     * the decrement cuts the body.
     */
    val truncate = AtomicInteger(0)
    /**
     * Counts only GETs that found a file; HEAD requests and 404s are left out, unlike requests.
     */
    val gets = AtomicInteger(0)
    val requests = AtomicInteger(0)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /**
     * Read from the bound address, so with port 0 it shows the port the system picked.
     */
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            requests.incrementAndGet()
            // URI.getPath decodes escapes, so a key like "my docs/a+b.txt" matches a request for
            // its escaped form.
            val path = ex.requestURI.path.removePrefix("/")
            val body = files[path]
            // Added before the status is sent, since headers cannot change afterwards; it goes out
            // on 404 and HEAD replies too.
            dates[path]?.let { ex.responseHeaders.add("Last-Modified", httpDate(it)) }
            try {
                when {
                    // A length of -1 sends no body at all.
                    body == null -> ex.sendResponseHeaders(404, -1)
                    ex.requestMethod == "HEAD" -> ex.sendResponseHeaders(200, -1)
                    else -> {
                        gets.incrementAndGet()
                        // Announcing 10 bytes more than are written makes the client see a body
                        // cut short: "whole" is 5 bytes but the header says 15.
                        val cut = if (truncate.getAndDecrement() > 0) 10 else 0
                        ex.sendResponseHeaders(200, body.size.toLong() + cut)
                        ex.responseBody.write(body)
                    }
                }
                // Closing ends the exchange; for a truncated reply the connection closes with the
                // promised bytes still missing.
                ex.close()
            } catch (e: java.io.IOException) {
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/**
 * A new formatter on each call, since SimpleDateFormat is not thread-safe; it writes the day,
 * date, time and GMT zone form that Last-Modified uses.
 */
fun httpDate(ms: Long): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(ms))

/**
 * Waits up to 10000 ms; a null result fails here with a NullPointerException instead of passing
 * null on.
 */
fun <T> Future<T>.await(): T = waitFor(10000)!!

/**
 * Both the lookup error and the read error are thrown by getOrThrow, so a failing test shows its
 * cause.
 */
fun FileSystem.text(path: String): String = fileAt(Path(path)).await().getOrThrow().readAllText().getOrThrow()
