/*
 * Serves files from a base file system while keeping copies in a writeable cache file system,
 * choosing between the two by comparing last-modified times. fileAt and lastModified share a
 * lock-guarded map from path string to the time of the last check and the timestamp found then.
 * While a check is younger than updateCheckInterval, fileAt tries the cache first and lastModified
 * answers from the map alone. Otherwise both timestamps are fetched together and the map is
 * refreshed.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.async.ReentrantLock
import co.evrivik.async.allFutures
import co.evrivik.functional.Try
import co.evrivik.functional.matchCombinations
import co.evrivik.logging.logWarning
import co.evrivik.system.timeMillis
import java.util.HashMap

class CachingFileSystem(
	internal val baseFileSystem: FileSystem,
	internal val cachingFileSystem: WriteableFileSystem,
	private val updateCheckInterval: Long = 3600000L,
	private val dispatchQueue: DispatchQueue = ioDispatchQueue
): FileSystem, FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {

	internal class LastModifiedCheck(
		val checkedTime: Long,
		val lastModified: Long
	)

	private val cacheLock = ReentrantLock()
	/**
	 * Touched only between cacheLock.lock and unlock, but the lock is not held while futures run,
	 * so two concurrent misses may both query and the later write wins.
	 */
	private val lastModifiedCheckCache = HashMap<String, LastModifiedCheck>()

	override val root: Path = Path("")

	// Writes the file's contents into the caching file system and returns the original file
	private fun cacheFile(file: Try<File>): Try<File> = file.apply {
		@Suppress("DuplicatedCode")
		flatZipMap(File::readAllBytes).map {
			(file, bytes) ->
			logWarning(cachingFileSystem.writeFile(file.path, bytes), "Error caching file ${file.path}")
		}
	}

	override fun fileAt(path: Path): Future<Try<File>> {
		cacheLock.lock()
		val cachedLastModified = lastModifiedCheckCache[path.toString()]
		cacheLock.unlock()
		// With the default interval, a check recorded at 1,000 is still used at 3,601,000 but not
		// at 3,601,001.
		if(cachedLastModified?.let { timeMillis - it.checkedTime <= updateCheckInterval } == true) {
			return cachingFileSystem.fileAt(path)
				.orTryFlat { baseFileSystem.fileAt(path).map(::cacheFile) }
		}

		val cachedLastModifiedFuture = cachingFileSystem.lastModified(path)
		val baseLastModifiedFuture = baseFileSystem.lastModified(path)
		return allFutures(baseLastModifiedFuture, cachedLastModifiedFuture).flatMap {
			(baseLastModified, cachedLastModified) ->
			(baseLastModified.optional ?: cachedLastModified.optional)?.also {
				cacheLock.lock()
				lastModifiedCheckCache[path.toString()] = LastModifiedCheck(timeMillis, it)
				cacheLock.unlock()
			}

			// A missing timestamp counts as 0, so base 500 against cache 400 reads from the base,
			// while a missing base against cache 400 reads the cache.
			if((baseLastModified.optional ?: 0L) > (cachedLastModified.optional ?: 0L) || cachedLastModified is Try.Error) {
				baseFileSystem.fileAt(path).map(::cacheFile)
			} else {
				cachingFileSystem.fileAt(path).orTryFlat { baseFileSystem.fileAt(path) }
			}
		}
	}

	override fun watch(path: Path): Observable<Try<File>> {
		return baseFileSystem.watch(path)
	}

	override fun exists(path: Path): Future<Boolean> {
		return cachingFileSystem.exists(path).flatMap {
			// The base is asked only when the cache reports false.
			if(!(it)) baseFileSystem.exists(path) else Future(true)
		}
	}

	override fun lastModified(path: Path): Future<Try<Long>> {
		cacheLock.lock()
		val cachedLastModified = lastModifiedCheckCache[path.toString()]
		cacheLock.unlock()
		if(cachedLastModified?.let { timeMillis - it.checkedTime <= updateCheckInterval } == true) {
			return Future(Try.success(cachedLastModified.lastModified))
		}
		val cachedLastModifiedFuture = cachingFileSystem.lastModified(path)
		val baseLastModifiedFuture = baseFileSystem.lastModified(path)

		// Two successes yield the larger, one success yields that value, and otherwise the error
		// argument is returned.
		return allFutures(baseLastModifiedFuture, cachedLastModifiedFuture).map {
			timestamps ->
			timestamps
				.matchCombinations(
					{ baseLastModified, cachedLastModified -> Try.success(maxOf(baseLastModified, cachedLastModified)) },
					{ baseLastModified, _ -> Try.success(baseLastModified) },
					{ _, cachedLastModified -> Try.success(cachedLastModified) },
					{ error, _ -> error }
				) .also {
					// Only a successful result is recorded, so a failure is queried again on the
					// next call.
					it.optional?.also {
						cacheLock.lock()
						lastModifiedCheckCache[path.toString()] = LastModifiedCheck(timeMillis, it)
						cacheLock.unlock()
					}
				}
		}
	}
}
