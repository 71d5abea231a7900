/*
 * Holds a FileSystemWatch and threads it through successive polls: each watch or watchFlat call
 * forwards its arguments to the current FileSystemWatch, keeps the watch that comes back for the
 * next call and returns only the value. FutureClient is provided by delegating to a
 * FutureClientOnDispatchQueue on the same dispatch queue the watch gets.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue

class FileSystemWatcher(fileSystem: FileSystem,
                        watchFilter: ((path: String) -> Boolean)? = null,
                        errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM,
                        dispatchQueue: DispatchQueue = ioDispatchQueue)
    : FutureClient by FutureClientOnDispatchQueue(dispatchQueue)
{
    private var watch = FileSystemWatch(fileSystem, watchFilter, errorSensitivity, dispatchQueue)

    fun <T> watch(noChangeValue: T,
                  fileSystem: FileSystem = watch.fileSystem,
                  intervalMs: Int = 1000,
                  watcher: (FileSystem) -> T): T
    {
        val (newWatch, value) = watch.watch(noChangeValue, fileSystem, intervalMs, watcher)
        watch = newWatch
        return value
    }

    fun <T> watchFlat(noChangeValue: T,
                      fileSystem: FileSystem = watch.fileSystem,
                      intervalMs: Int = 1000,
                      watcher: (FileSystem) -> Future<T>): Future<T>
    {
        // The field is replaced inside the map callback rather than when watchFlat returns, so a
        // call made before that callback runs still uses the earlier watch.
        return this
            .watch.watchFlat(noChangeValue, fileSystem, intervalMs, watcher)
            .map { (newWatch, value) ->
                watch = newWatch
                value
            }
    }
}
