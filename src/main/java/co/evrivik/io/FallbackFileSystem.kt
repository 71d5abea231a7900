/*
 * Presents an ordered list of child filesystems as one filesystem. fileAt and exists chain futures
 * so that each child is asked only if every earlier child failed or answered false. watch merges
 * all children's streams and emits the first successful file, skipping repeats. lastModified asks
 * every child and keeps the newest time.
 */
package co.evrivik.io

import co.evrivik.async.AtomicReference
import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.functional.Try

class FallbackFileSystem internal constructor(private val filesystems: List<FileSystem>, private val dispatchQueue: DispatchQueue = ioDispatchQueue) : FileSystem, FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {
    constructor(vararg filesystems: FileSystem) : this(filesystems.toList())

    /**
     * The first child supplies the root, and an empty list gives an empty path.
     */
    override val root: Path
        get() = if (filesystems.isNotEmpty()) filesystems.first().root else Path("")

    override fun fileAt(path: Path): Future<Try<File>> {
        // This seed error is returned only when there are no children. Each flatMap passes a found
        // file through, so with children [a, b] where a fails, b's result is returned, even if b
        // also fails.
        var future: Future<Try<File>> = Future(Try.error("No available filesystems"))
        for (filesystem in filesystems) {
            future = future.flatMap { result ->
                if (result is Try.Value<File>) {
                    Future(result)
                } else {
                    filesystem.fileAt(path)
                }
            }
        }
        return future
    }

    override fun watch(path: Path): Observable<Try<File>> {
        // Holds the last emitted result so repeats are filtered out; because it starts as null,
        // the first result always passes.
        val lastValue = AtomicReference<Try<File>?>(null)
        return Observable.all(dispatchQueue, filesystems.map { it.watch(path) }).map(dispatchQueue) { files ->
            files.filterIsInstance<Try.Value<File>>().firstOrNull() ?: Try.error("The file $path cannot be watched on any of the child filesystems")
        }.filter(dispatchQueue) { file ->
            val isChanged = file != lastValue.get()
            lastValue.set(file)
            isChanged
        }
    }

    override fun exists(path: Path): Future<Boolean> {
        var future = Future(false)
        filesystems.forEach { filesystem ->
            future = future.flatMap { exists ->
                if (exists) {
                    Future(true)
                } else {
                    filesystem.exists(path)
                }
            }
        }
        return future
    }

    override fun lastModified(path: Path): Future<Try<Long>> {
        // Takes the newest timestamp across the children, or 0L when there are none.
        return filesystems.map { it.lastModified(path) }.tryAll().mapTry { it.maxOrNull() ?: 0L }
    }
}
