/*
 * Reads and writes files on the local disk under a root path, joining each relative Path onto root
 * before touching java.io. Reads return Futures built with Future.async and wrap failures in Try,
 * while writeFile runs on the caller's thread. The FutureClient behaviour is delegated to a
 * FutureClientOnDispatchQueue bound to the same queue that watch hands to Observable.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.functional.Try
import java.io.FileInputStream
import java.io.FileOutputStream

class DeviceFileSystem(override val root: Path = Path(""), private val dispatchQueue: DispatchQueue = ioDispatchQueue): WriteableFileSystem, FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {
    override fun fileAt(path: Path): Future<Try<File>> = Future.async {
        try {
            val file = FileInputStream(root.join(path).toString())
            val result = StreamingFile(path, this, file)
            file.close()
            Try.Value(result)
        }
        catch (ex: Exception) {
            // Any exception, such as FileNotFoundException for a missing path, becomes a Try.Error
            // instead of failing the future.
            Try.Error(ex)
        }
    }


    override fun watch(path: Path): Observable<Try<File>> {
        // The Observable is seeded with one fileAt future on this file system's dispatch queue.
        return Observable(dispatchQueue, fileAt(path))
    }

    override fun exists(path: Path): Future<Boolean> = Future.async {
        try {
            val file = java.io.File(root.join(path).toString())
            file.exists()
        }
        catch (ex: Exception) {
            // Errors and absence both give false, so callers cannot tell them apart.
            false
        }
    }

    override fun lastModified(path: Path): Future<Try<Long>> = Future.async {
        try {
            val file = java.io.File(root.join(path).toString())
            // java.io.File.lastModified returns 0 for a missing file instead of throwing, so a
            // missing path yields Try.Value(0).
            Try.Value(file.lastModified())
        }
        catch (ex: Exception) {
            Try.Error(ex)
        }
    }

    override fun writeFile(path: Path, bytes: ByteArray, lastModified: Long?): Try<Unit> {
        return try {
            val localPath = root.join(path)
            // Parent directories are created first so the stream can open in a new folder; mkdirs
            // returning false is not checked.
            java.io.File(localPath.directory().toString()).mkdirs()
            FileOutputStream(localPath.toString()).use { file -> file.write(bytes) }
            if (lastModified != null) {
                // The boolean result is ignored, so a timestamp that fails to apply still returns
                // Try.Value(Unit).
                java.io.File(localPath.toString()).setLastModified(lastModified)
            }
            Try.Value(Unit)
        }
        catch (ex: Exception) {
            Try.Error(ex)
        }
    }
}
