/*
 * Snapshots one poll of a file: each watch call waits for the pending lookup, reads the bytes,
 * compares content or error message with this snapshot and returns a new FileWatch while starting
 * the next lookup. ErrorSensitivity decides which transitions count as a change.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.functional.Try

class FileWatch private constructor(val path: Path,
                                    val changed: Boolean = false,
                                    private val file: Try<File>? = null,
                                    val fileSystem: FileSystem,
                                    private val lastArray: ByteArray?,
                                    private val lastError: Exception?,
                                    private val fileFuture: Future<Try<File>>,
                                    private val errorSensitivity: ErrorSensitivity = ErrorSensitivity.MEDIUM)
{
    constructor(file: File, errorSensitivity: ErrorSensitivity = ErrorSensitivity.MEDIUM)
        : this(file.path, false, Try.success(file), file.fileSystem, file.readAllBytes().optional, noException, file.fileSystem.fileAt(file.path), errorSensitivity)

    /**
     * changed starts true so the first consumer always sees the path, while null lastArray and
     * lastError keep the first poll from reporting a change.
     */
    constructor(path: Path, fileSystem: FileSystem, errorSensitivity: ErrorSensitivity = ErrorSensitivity.MEDIUM)
        : this(path = path, changed = true, fileSystem = fileSystem, lastArray = null, lastError = null, fileFuture = fileSystem.fileAt(path), errorSensitivity = errorSensitivity)

    /**
     * Unlike the other constructors, changed is false and sensitivity defaults to LOW.
     */
    constructor(path: Path, fileSystem: FileSystem, fileFuture: Future<Try<File>>, errorSensitivity: ErrorSensitivity = ErrorSensitivity.LOW)
         : this(path = path, fileSystem = fileSystem, lastArray = null, lastError = null, fileFuture = fileFuture, errorSensitivity = errorSensitivity)

    /**
     * Without a cached result it waits up to intervalMs on the lookup; a null from waitFor becomes
     * the timeOut error.
     */
    fun getFile(intervalMs: Int = 1000): Try<File> = file ?: fileFuture.waitFor(intervalMs) ?: timeOut

    fun watch(fileSystem: FileSystem = this.fileSystem,
              intervalMs: Int = 1000): FileWatch
    {
        // The next lookup starts before this poll waits on the earlier one and becomes the next
        // snapshot's fileFuture.
        val future = fileSystem.fileAt(path)
        val fileTry = fileFuture.waitFor(intervalMs) ?: timeOut
        // Example at MEDIUM: content ab, then an error, then ab again is no change, since the
        // error branch kept ab; at HIGH lastArray becomes empty, so ab counts again. HIGH also
        // resets lastError to noException after a success, so the next error is compared with that
        // placeholder.
        return when(val arrayOrError = fileTry.flatMap(File::readAllBytes))
        {
            // Changed when the content differs from the last successful read
            is Try.Value -> FileWatch(
                path = path,
                changed = (lastArray != null) && !lastArray.contentEquals(arrayOrError.value),
                file = fileTry,
                fileSystem = fileSystem,
                lastArray = arrayOrError.value,
                lastError = if (errorSensitivity > ErrorSensitivity.MEDIUM) noException else lastError ?: noException,
                fileFuture = future,
                errorSensitivity = errorSensitivity)
            // Above LOW sensitivity, a new error message also counts as a change
            is Try.Error -> FileWatch(
                path = path,
                changed = (errorSensitivity > ErrorSensitivity.LOW) && (lastError != null) && (arrayOrError.error.message != lastError.message),
                file = fileTry,
                fileSystem = fileSystem,
                lastArray = if (errorSensitivity > ErrorSensitivity.MEDIUM) emptyArray else lastArray ?: emptyArray,
                lastError = arrayOrError.error,
                fileFuture = future,
                errorSensitivity = errorSensitivity)
        }
    }

    enum class ErrorSensitivity {
        LOW, MEDIUM, HIGH
    }

    private companion object {
        val timeOut = Try.error("Request timed out")
        val noException = Exception("NoException")
        val emptyArray = ByteArray(0)
    }
}
