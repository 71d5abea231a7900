/*
 * Declares asynchronous face-tracker construction from a file system and a GL context, with any
 * failure carried in the Try.
 */
package co.evrivik.tracker

import co.evrivik.async.Future
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.renderer.OpenGLContext

/**
 * Factory for creating [FaceTracker] instances.
 */
interface FaceTrackerFactory {
    fun create(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTracker>>
}
