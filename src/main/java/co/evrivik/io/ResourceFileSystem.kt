/*
 * Serves read-only files from the app's assets, resolved under root. Each lookup reads the whole
 * asset into a StreamingFile inside Future.async. watch wraps that one lookup in an Observable,
 * and exists reports whether it succeeded. lastModified returns the same stored value on every
 * call.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.functional.Try

/**
 * Resources on Android are not watchable so just return static files. The date of resources are the app install date.
 */
class ResourceFileSystem(
  context: ApplicationContext,
  override val root: Path = Path(""),
  private val dispatchQueue: DispatchQueue = ioDispatchQueue
) : FileSystem, FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {
  private val assets = context.context.assets
  /**
   * Read once at construction from the package's sourceDir file; a failure, such as the package
   * not being found, is kept as a Try.Error instead of being thrown.
   */
  private val appInstallDate: Try<Long> = try {
    Try.Value(java.io.File(context.context.packageManager.getApplicationInfo("co.evrivik.facemojisdk", 0).sourceDir).lastModified())
  } catch (e: Exception) {
    Try.Error(e)
  }

  override fun fileAt(path: Path): Future<Try<File>> = Future.async {
    try {
      val stream = assets.open((root join path).toString())
      val file = StreamingFile(path, this, stream)
      // Closing right away is fine because StreamingFile has already read every byte in its
      // constructor.
      stream.close()
      Try.Value(file)
    } catch (e: Exception) {
      Try.Error(e)
    }
  }

  override fun watch(path: Path): Observable<Try<File>> {
    return Observable(dispatchQueue, fileAt(path))
  }

  /**
   * Opens and reads the whole asset just to test existence.
   */
  override fun exists(path: Path) = fileAt(path).map { it is Try.Value }

  override fun lastModified(path: Path): Future<Try<Long>> = Future(appInstallDate)
}
