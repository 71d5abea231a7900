/*
 * Answers lastModified from an index.json map of paths to parsed HTTP-date times, and falls back
 * to the base file system for paths not in that map. The index is loaded lazily under a lock on
 * the first lookup and reloaded after the interval elapses. All other operations pass straight
 * through to the base.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.async.ReentrantLock
import co.evrivik.functional.Try
import co.evrivik.logging.logWarning
import co.evrivik.system.Timer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
open class IndexedFileSystem<T: FileSystem>(
	protected val baseFileSystem: T,
	indexReloadIntervalMs: Int = 1000 * 60 * 60,
	private val dispatchQueue: DispatchQueue = ioDispatchQueue
):
	FileSystem,
	FutureClient by FutureClientOnDispatchQueue(dispatchQueue)
{
	private companion object {
		val json = Json {
			allowStructuredMapKeys = true
		}
	}

	private var index: Future<Map<String, Long>>? = null
	private var lastIndexReload = Timer.start()
	/**
	 * Milliseconds divided by 1000, so the default 3,600,000 becomes 3600.0, the value
	 * tick.elapsed is compared against.
	 */
	private val indexReloadInterval = indexReloadIntervalMs / 1000.0f
	private val indexLock = ReentrantLock()

	private fun loadIndex(): Future<Map<String, Long>> {
		val futureTryIndex = baseFileSystem.fileAt("index.json".path)
			.mapTryFlat { indexFile -> indexFile.readAllText() }
			.mapTryFlat<String, Map<String, Long>> { indexFileText ->
				// Entries whose date can't be parsed are skipped
				try {
					// A missing or non-object "index" key gives an empty map rather than an error.
					val indexObject = json.parseToJsonElement(indexFileText).jsonObject["index"]?.jsonObject
						?: JsonObject(emptyMap())
					Try.Value(indexObject.entries.mapNotNull { entry ->
						val indexTime = parseHttpDate(entry.value.jsonPrimitive.content).optional
						if (indexTime != null) Pair(entry.key, indexTime)
						else null
					}.toMap())
				} catch (e: Exception) {
					Try.Error(e)
				}
			}
			.logWarning("Did not load index.json, checking for updates will be slower")
		// A failed load is logged and becomes an empty map, so every lookup then falls back to the
		// base file system.
		return futureTryIndex.map { it ?: mapOf() }
	}

	override fun lastModified(path: Path): Future<Try<Long>> {

		val pathString = path.toString()

		return indexLock {
			val tick = lastIndexReload.tick()
			// A load happens when none has been done yet or the interval has passed. Resetting
			// lastIndexReload to this tick starts the next window now.
			if (index == null || tick.elapsed > indexReloadInterval) {
				index = loadIndex()
				lastIndexReload = tick
			}
			// Only the Future is produced under the lock, so concurrent callers share one pending
			// load instead of each reading index.json.
			index!!
		}.flatMap { index ->
			index[pathString]?.let { Future(Try.success(it)) }
				?: baseFileSystem.lastModified(path)
		}
	}

	override fun exists(path: Path): Future<Boolean> = baseFileSystem.exists(path)
	override fun fileAt(path: Path): Future<Try<File>> = baseFileSystem.fileAt(path)
	override val root: Path get() = baseFileSystem.root
	override fun watch(path: Path): Observable<Try<File>> = baseFileSystem.watch(path)
}
