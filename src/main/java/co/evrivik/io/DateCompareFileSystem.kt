package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.async.allFutures
import co.evrivik.functional.Try

/**
 * Chooses between two FileSystems based on the file last modified date. If both files exist, the newer file is kept.
 * If one file doesn't exist, its counterpart is returned.
 */
class DateCompareFileSystem(private val firstFs: FileSystem, private val secondFs: FileSystem,
                            private val dispatchQueue: DispatchQueue = ioDispatchQueue)
    : FileSystem, FutureClient by FutureClientOnDispatchQueue(dispatchQueue)
{
    override val root: Path get() {
        return Path("")
    }

    override fun fileAt(path: Path): Future<Try<File>> {
        return allFutures(firstFs.lastModified(path), secondFs.lastModified(path)).flatMap {
                (firstResult, secondResult) ->
            val firstTime = firstResult.optional ?: 0L
            val secondTime = secondResult.optional ?: 0L
            // A missing or failed time counts as 0, so an existing file beats a missing one, and
            // ties, including both missing, prefer firstFs. Example: first missing (0) and second
            // at 500 reads secondFs first.
            if (firstTime >= secondTime)
                firstFs.fileAt(path).orTryFlat { secondFs.fileAt(path) }
            else
                secondFs.fileAt(path).orTryFlat { firstFs.fileAt(path) }
        }
    }

    override fun watch(path: Path): Observable<Try<File>> {
        // Only firstFs is observed, so changes made only in secondFs are not reported here.
        return firstFs.watch(path)
    }


    override fun exists(path: Path): Future<Boolean> {
        return firstFs.exists(path).flatMap { firstExists ->
            if (!firstExists)
                // secondFs is queried only when firstFs lacks the file.
                secondFs.exists(path)
            else
                Future(true)
        }
    }

    override fun lastModified(path: Path): Future<Try<Long>> {
        return allFutures(firstFs.lastModified(path), secondFs.lastModified(path)).map {
            (firstResult, secondResult) ->
            val firstTime = firstResult.optional
            val secondTime = secondResult.optional
            // Newest of the available times; if neither is available, the first error is kept
            when {
                firstTime != null && secondTime != null -> Try.success(Math.max(firstTime, secondTime))
                firstTime != null -> Try.success(firstTime)
                secondTime != null -> Try.success(secondTime)
                else -> firstResult
            }
        }
    }
}
