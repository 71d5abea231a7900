/*
 * A read-only file source whose operations all return a Future; failures arrive inside it as Try
 * errors, and exists yields a plain Boolean.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try

/**
 * Files under [root], read asynchronously. Paths given to the members are relative to the root.
 */
interface FileSystem {
    val root: Path
    fun fileAt(path: Path): Future<Try<File>>
    fun watch(path: Path): Observable<Try<File>>
    fun exists(path: Path): Future<Boolean>
    fun lastModified(path: Path): Future<Try<Long>>
}
