/*
 * Tracks which files a computation reads so that the computation can be skipped until one of those
 * files changes. Each FileSystemWatch is immutable: watch or watchFlat returns a successor
 * together with either the watcher's result or the caller's placeholder value. On a rerun, the
 * watcher gets a LoggingFileSystem that records every file it loads and reuses contents from the
 * previous round. The recorded files then become the successor's FileWatch map, and the changed
 * flag says whether the watcher actually ran to produce this instance.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.async.ReentrantLock
import co.evrivik.functional.Try

/**
 * watches is keyed by normalized absolute path, and a null watchFilter means every file read is
 * recorded. FutureClient calls are delegated to a FutureClientOnDispatchQueue built on
 * dispatchQueue.
 */
class FileSystemWatch private constructor(
    val fileSystem: FileSystem,
    val changed: Boolean,
    private val watchFilter: ((String) -> Boolean)?,
    private val watches: Map<Path, FileWatch>,
    private val errorSensitivity: FileWatch.ErrorSensitivity,
    private val dispatchQueue: DispatchQueue = ioDispatchQueue
): FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {
    /**
     * Starts with an empty map, so the first watch or watchFlat call always runs the watcher.
     */
    constructor(
        fileSystem: FileSystem,
        watchFilter: ((String) -> Boolean)? = null,
        errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM,
        dispatchQueue: DispatchQueue = ioDispatchQueue
    ) : this(fileSystem, false, watchFilter, mapOf(), errorSensitivity, dispatchQueue)

    /**
     * Runs [watcher] against a file system that records every file it reads. If none of the files
     * watched so far has changed, the watcher is skipped and [noChangeValue] is returned instead.
     */
    fun <T> watch(
        noChangeValue: T,
        fileSystem: FileSystem = this.fileSystem,
        intervalMs: Int = 1000,
        watcher: (FileSystem) -> T,
    ): Pair<FileSystemWatch, T> {
        // Reruns when nothing is watched yet or when at least one watched file reports a change.
        // For example, with two watched files where one changed, the watcher runs again and only
        // the files it reads this time end up in the new map, so a file it no longer reads stops
        // being watched.
        if (watches.isEmpty() || watches.values.any { it.changed }) {
            val newFileMap = mutableMapOf<Path, Triple<Path, FileSystem, Future<Try<File>>>>()
            // The latest Try<File> of each watched file is fetched up front so the rerun can reuse
            // it instead of loading the file again.
            val previousFileMap = watches.mapValues { (path, watch) ->
                watch.getFile(intervalMs)
            }
            val loggingFileSystem = LoggingFileSystem(fileSystem, newFileMap, previousFileMap)
            val result = watcher(loggingFileSystem)
            return Pair(
                FileSystemWatch(
                    fileSystem,
                    true,
                    watchFilter,
                    loggingFileSystem.lock {
                        // Read under the logging lock so the snapshot cannot race with fileAt
                        // calls that are still recording entries.
                        loggingFileSystem.newFileMap
                            .map { (key, value) ->
                                val (path, fileSystem, file) = value
                                // A future that has already produced a file becomes a FileWatch
                                // built directly on that file. A future that is still pending or
                                // has no file is wrapped with its path and file system and then
                                // started watching.
                                key to (file.currentValue?.optional?.let {
                                    FileWatch(it, errorSensitivity)
                                } ?: FileWatch(path, fileSystem, file, errorSensitivity).watch(fileSystem, intervalMs))
                            }
                            .toMap()
                    },
                    errorSensitivity,
                    dispatchQueue
                ),
                result
            )
        } else {
            // Nothing changed, so each existing watch is advanced for the next check and the
            // caller's noChangeValue stands in for the result.
            return Pair(
                FileSystemWatch(
                    fileSystem,
                    false,
                    watchFilter,
                    watches.mapValues { (key, value) -> value.watch(intervalMs = intervalMs) },
                    errorSensitivity,
                    dispatchQueue
                ),
                noChangeValue
            )
        }
    }

    /**
     * Asynchronous form of watch. The successor is built only once the watcher's future completes,
     * so files read at any point before completion are recorded.
     */
    fun <T> watchFlat(
        noChangeValue: T,
        fileSystem: FileSystem = this.fileSystem,
        intervalMs: Int = 1000,
        watcher: (FileSystem) -> Future<T>,
    ): Future<Pair<FileSystemWatch, T>> {
        if (watches.isEmpty() || watches.values.any { it.changed }) {
            val newFileMap = mutableMapOf<Path, Triple<Path, FileSystem, Future<Try<File>>>>()
            val previousFileMap = watches.mapValues { (path, watch) ->
                watch.getFile(intervalMs)
            }
            val loggingFileSystem = LoggingFileSystem(fileSystem, newFileMap, previousFileMap)
            return watcher(loggingFileSystem)
                .map {
                    Pair(
                        FileSystemWatch(
                            fileSystem,
                            true,
                            watchFilter,
                            loggingFileSystem.lock {
                                loggingFileSystem.newFileMap
                                    .map { (key, value) ->
                                        val (path, fileSystem, file) = value
                                        key to (file.currentValue?.optional?.let {
                                            FileWatch(it, errorSensitivity)
                                        } ?: FileWatch(path, fileSystem, file, errorSensitivity).watch(
                                            fileSystem,
                                            intervalMs
                                        ))
                                    }
                                    .toMap()
                            },
                            errorSensitivity,
                            dispatchQueue
                        ),
                        it
                    )
                }
        } else {
            // No rerun is needed, so the pair is wrapped in an already built Future.
            return Future(
                Pair(
                    FileSystemWatch(
                        fileSystem,
                        false,
                        watchFilter,
                        watches.mapValues { (key, value) -> value.watch(intervalMs = intervalMs) },
                        errorSensitivity,
                        dispatchQueue
                    ),
                    noChangeValue
                )
            )
        }
    }

    /**
     * File system view handed to the watcher. Only fileAt records accesses; the other members pass
     * straight through.
     */
    private inner class LoggingFileSystem(
        val fileSystem: FileSystem,
        val newFileMap: MutableMap<Path, Triple<Path, FileSystem, Future<Try<File>>>>,
        private val previousFileMap: Map<Path, Try<File>>,
    ): FileSystem {
        /**
         * Guards both maps because the watcher may call fileAt concurrently, especially inside
         * watchFlat.
         */
        val lock = ReentrantLock()

        override fun fileAt(path: Path): Future<Try<File>> {
            // Keys use the normalized absolute form so that different spellings of one file map to
            // a single entry and match previousFileMap.
            val absolutePath = fileSystem.root.join(path).normalized()
            // Paths the filter rejects are loaded directly and never recorded, so changes to them
            // never trigger a rerun.
            if (watchFilter?.invoke(absolutePath.toString()) == false) {
                return fileSystem.fileAt(absolutePath)
            }
            // Reuse files already loaded by the previous watch and record every accessed file
            val existingFileFuture = lock { previousFileMap[absolutePath]?.let { Future(it) } }
            val newFileFuture = existingFileFuture ?: fileSystem.fileAt(path)
            // A later read of the same path overwrites the earlier entry, leaving one record per
            // file.
            lock { newFileMap[absolutePath] = Triple(path, fileSystem, newFileFuture) }
            return newFileFuture
        }

        override fun watch(path: Path): Observable<Try<File>> = fileSystem.watch(path)

        override fun exists(path: Path): Future<Boolean> = fileSystem.exists(path)

        override fun lastModified(path: Path): Future<Try<Long>> = fileSystem.lastModified(path)

        override val root: Path
            get() = fileSystem.root
    }
}
