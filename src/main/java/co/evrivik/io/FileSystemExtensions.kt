/*
 * Extension functions that build wrappers and watches for a file system. subSystem and indexed
 * wrap a system in a new layer. The watch and watcher overloads build FileWatch, FileWatcher and
 * whole-system watches, with shared defaults for error sensitivity and dispatch queue.
 * watchByPolling runs its own loop on the calling thread instead: it rebuilds the watch each round
 * and hands changes to a callback until told to stop.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.threadSleep
import co.evrivik.functional.Try

// ---------------------------------------------------------------------------------------------------------------------
// Sub System
// ---------------------------------------------------------------------------------------------------------------------

fun FileSystem.subSystem(root: Path): FileSystem {
    return FileSubSystem(this, root)
}

fun WriteableFileSystem.subSystem(root: Path): WriteableFileSystem {
    // Extensions resolve on the static type, so a value typed FileSystem gets the read-only
    // overload even if it is writeable, and only a WriteableFileSystem-typed receiver keeps the
    // writeable return type.
    return WriteableFileSubSystem(this, root)
}

// ---------------------------------------------------------------------------------------------------------------------
// Indexed System
// ---------------------------------------------------------------------------------------------------------------------

/**
 * Build a filesystem that indexes the root folder and caches the content index. Index is rebuilt after
 * every indexReloadIntervalMs milliseconds.
 */
fun FileSystem.indexed(indexReloadIntervalMs: Int = 3600000): FileSystem {
    // The default of 3600000 ms is one hour.
    return IndexedFileSystem(this, indexReloadIntervalMs)
}

/**
 * Build a filesystem that indexes the root folder and caches the content index. Index is rebuilt after
 * every indexReloadIntervalMs milliseconds.
 */
fun WriteableFileSystem.indexed(indexReloadIntervalMs: Int = 3600000): WriteableFileSystem {
    return IndexedWriteableFileSystem(this, indexReloadIntervalMs)
}

// ---------------------------------------------------------------------------------------------------------------------
// watch
// ---------------------------------------------------------------------------------------------------------------------

fun FileSystem.watch(watchFilter: ((String) -> Boolean)? = null, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM, dispatchQueue: DispatchQueue = ioDispatchQueue): FileSystemWatch {
    // watch builds a FileSystemWatch and watcher builds a FileSystemWatcher from the same
    // arguments; by default both run on ioDispatchQueue.
    return FileSystemWatch(this, watchFilter, errorSensitivity, dispatchQueue)
}
fun FileSystem.watcher(watchFilter: ((String) -> Boolean)? = null, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM, dispatchQueue: DispatchQueue = ioDispatchQueue): FileSystemWatcher {
    return FileSystemWatcher(this, watchFilter, errorSensitivity, dispatchQueue)
}

fun File.watch(errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM): FileWatch {
    return FileWatch(this, errorSensitivity)
}
fun FileSystem.fileWatch(path: Path, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM): FileWatch {
    return FileWatch(path, this, errorSensitivity)
}
fun FileSystem.fileWatch(path: String, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM): FileWatch {
    // The String overloads only wrap the text in a Path; everything else matches the Path
    // overloads.
    return FileWatch(Path(path), this, errorSensitivity)
}

fun File.watcher(errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM): FileWatcher {
    return FileWatcher(this, errorSensitivity)
}
fun FileSystem.fileWatcher(path: Path, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM): FileWatcher {
    return FileWatcher(path, this, errorSensitivity)
}
fun FileSystem.fileWatcher(path: String, errorSensitivity: FileWatch.ErrorSensitivity = FileWatch.ErrorSensitivity.MEDIUM): FileWatcher {
    return FileWatcher(Path(path), this, errorSensitivity)
}

/**
 * Blocks the calling thread and polls every intervalMs. It stops when the watcher returns false or
 * the filesystem supplier gives null, and does nothing if the supplier is null at the start.
 */
fun watchByPolling(filesystem: () -> FileSystem?, path: Path, watcher: (Try<File>) -> Boolean, intervalMs: Long = 1000) {
    // The supplier is called here and again at the top of the first round, so it runs twice before
    // the first check. A null here returns before any watch is built.
    var fileWatch = FileWatch(path, filesystem() ?: return)
    while(true) {
        // Example: a supplier that returns a system once and then null builds the initial watch,
        // then leaves the loop without calling watcher.
        val fs = filesystem() ?: break
        // The watcher runs only on rounds where a change was seen. Its false result ends polling.
        if (fileWatch.changed) {if (!watcher(fileWatch.getFile(intervalMs.toInt()))) break}
        // Each round watches against the filesystem fetched at that round, so a replaced
        // filesystem is picked up.
        fileWatch = fileWatch.watch(fs, intervalMs.toInt())
        // Sleeping after the re-watch spaces rounds by at least intervalMs, plus however long the
        // watch and the callback took.
        threadSleep(intervalMs.toInt())
    }
}
