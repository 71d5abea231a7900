package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.async.runInThread
import co.evrivik.functional.Try
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkFileSystem(
	private val serverUrl: String,
	private val disableCache: Boolean = false,
	override val root: Path = Path(""),
	// DispatchQueue on which to execute the network requests.
	private val dispatchQueue: DispatchQueue = ioDispatchQueue
) : FileSystem, FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {

	private val client: OkHttpClient = OkHttpClient()

	/**
	 * Example: root-relative path "my docs/a+b.png" becomes "my%20docs/a%2Bb.png". A literal "+"
	 * is encoded to "%2B" before the "+" to "%20" swap, so only spaces turn into "%20".
	 */
	internal fun encodePath(path: Path): String {
		// Each path component is encoded separately so that the `/` separators stay untouched.

		// Since we want to leave the `/`s untouched, we will split the whole path into individual components
		val components = path.toString().split('/')
		val encodedPath = StringBuilder()
		components.forEachIndexed { index, component ->
			if (index > 0)
				encodedPath.append('/')

			// Then for every component, we encode it properly
			val encodedComponent = URLEncoder.encode(component, StandardCharsets.UTF_8.name()).replace("+", "%20")
			// Finally, we put it into the full encoded path
			encodedPath.append(encodedComponent)
		}

		return encodedPath.toString()
	}

	override fun fileAt(path: Path): Future<Try<File>> {
		return Future.async {
			val url = Path(serverUrl).join(encodePath(root)).join(encodePath(path)).toString()
			val request = Request.Builder().url(url).build()
			val errorMessage = "Loading file from $url"

			// Loads the file from the server. If reading the response body fails with an
			// "unexpected end of stream" error, the request is retried a limited number of times.
			fun loadFile(retries: Int): File {
				val response = FirebasePerfOkHttpClient.execute(client.newCall(request))

				if (response.code() != 200) {
					response.close()
					throw IOException("Request to $url failed with HTTP code ${response.code()}")
				}

				val data = try {
					response.body()?.bytes()
				} catch (ex: Exception) {
					// Make sure to free up resources
					response.close()

					// Check the exception
					if (ex.message == "unexpected end of stream") {
						// If we have any retries left, let's retry, otherwise re-throw
						if (retries < MAX_ATTEMPT_COUNT) {
							// Each retry issues a fresh request; the failed response was closed
							// just above.
							return loadFile(retries + 1)
						} else {
							throw ex
						}
					} else {
						// Otherwise, let the exception propagate
						throw ex
					}
				}
				// The whole body is already in memory, so the response can be closed before the
				// returned file is read.
				response.close()

				if (data == null) {
					throw IOException("Received no data from request to $url")
				}

				return StreamingFile(path, this@NetworkFileSystem, data.inputStream())
			}

			try {
				// Attempts are counted from 1, so with MAX_ATTEMPT_COUNT = 10 the request runs at
				// most 10 times before the error is rethrown.
				Try.Value(loadFile(1))
			} catch (e: Exception) {
				Try.Error(Exception("$errorMessage: $e", e))
			}
		}
	}

	override fun watch(path: Path): Observable<Try<File>> {
		// Only a weak reference is held, so the running poll does not keep this file system from
		// being collected.
		val weakThis = WeakReference(this)
		return Observable(dispatchQueue) { fire, end ->
			runInThread {
				// Keep polling as long as the file system is still alive
				watchByPolling(weakThis::get, path, {
					fire(it)
					// Returning false stops the polling once the file system is gone, after which
					// the observable ends.
					weakThis.get() != null
				})
				end()
			}
		}
	}

	/**
	 * Any failure, including a non-200 code or a network error, counts as absent. This downloads
	 * the full body.
	 */
	override fun exists(path: Path): Future<Boolean> = fileAt(path).map { it is Try.Value }

	override fun lastModified(path: Path): Future<Try<Long>> {
		return Future.async {
			val url = Path(serverUrl).join(encodePath(root)).join(encodePath(path)).toString()
			// HEAD fetches only the headers, not the file contents.
			val request = Request.Builder().url(url).method("HEAD", null).build()
			val errorMessage = "Checking last modification date of $url"
			try {
				val response = FirebasePerfOkHttpClient.execute(client.newCall(request))

				if (response.code() != 200) {
					response.close()
					throw IOException("Request to $url failed with HTTP code ${response.code()}")
				}

				val header = response.headers()["Last-Modified"]
				response.close()
				if (header.isNullOrEmpty()) {
					throw IOException("No Last-Modified header present")
				}

				val date = lastModifiedFormat.parse(header) ?: throw IOException("Invalid Last-Modified date format, could not parse ${header[0]}")
				Try.Value(date.time)
			} catch (e: Exception) {
				Try.Error(Exception("$errorMessage: $e", e))
			}
		}
	}

	companion object {
		// The format that is used to parse the dates contained within the Last-Modified header
		val lastModifiedFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)

		// The maximum amount of retries if the connection fails because of "unexpected end of stream" errors.
		const val MAX_ATTEMPT_COUNT = 10
	}
}
