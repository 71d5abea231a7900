/*
 * Keeps a FileWatch and advances it once per watch call, so a change found by one poll reaches the
 * caller on the following call.
 */
package co.evrivik.io

import co.evrivik.functional.Try

class FileWatcher private constructor(private var fileWatch: FileWatch) {

    constructor(file: File, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM)
        : this(FileWatch(file, errorSensitivity))

    constructor(path: Path, fileSystem: FileSystem, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM)
        : this(FileWatch(path, fileSystem, errorSensitivity))

    fun <T> watch(noChangeValue: T,
                  fileSystem: FileSystem = this.fileWatch.fileSystem,
                  intervalMs: Int = 1000,
                  watcher: (Try<File>) -> T): T
    {
        // The watcher runs on the previous poll's state: after the path constructor the first call
        // always runs it, after the file constructor it returns noChangeValue.
        val value = if (fileWatch.changed) watcher(fileWatch.getFile(intervalMs)) else noChangeValue
        fileWatch = fileWatch.watch(fileSystem, intervalMs)
        return value
    }

    fun <T> watch(fileSystem: FileSystem = this.fileWatch.fileSystem,
                  intervalMs: Int = 1000): Try<File>?
    {
        // Null instead of a watcher result when nothing changed.
        val fileTry = if (fileWatch.changed) fileWatch.getFile(intervalMs) else null
        fileWatch = fileWatch.watch(fileSystem, intervalMs)
        return fileTry
    }
}
