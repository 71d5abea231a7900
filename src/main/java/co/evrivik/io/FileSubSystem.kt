/*
 * Delegates every FileSystem call to parent with newRoot joined in front of the path, so nested
 * subsystems stack their roots. root reports the parent's root joined with newRoot.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try

/**
 * The part of [parent] under [newRoot]: every path is joined to newRoot before the parent sees it.
 */
open class FileSubSystem<T : FileSystem>(protected val parent: T, protected val newRoot: Path) : FileSystem {
    override val root: Path get() = parent.root join newRoot
    override fun fileAt(path: Path): Future<Try<File>> = parent.fileAt(newRoot join path)
    override fun watch(path: Path): Observable<Try<File>> = parent.watch(newRoot join path)
    override fun exists(path: Path): Future<Boolean> = parent.exists(newRoot join path)
    override fun lastModified(path: Path): Future<Try<Long>> = parent.lastModified(newRoot join path)
}
