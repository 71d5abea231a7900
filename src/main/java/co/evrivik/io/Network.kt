/*
 * Resolves to the URL of the first DEVELOPMENT_SERVERS host reachable on the port, or null when
 * none respond.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future

fun developmentServer(port: String = "8000", dispatchQueue: DispatchQueue = ioDispatchQueue): Future<String?> = Future.async(dispatchQueue) {
    for (s in DEVELOPMENT_SERVERS) {
        val url = "http://$s:$port"
        // Waiting on each check probes hosts one at a time, in list order.
        if (isServerAvailable(url).waitFor()) {
            return@async url
        }
    }

    null
}
