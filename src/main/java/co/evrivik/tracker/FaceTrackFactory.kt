package co.evrivik.tracker

import co.evrivik.async.Future
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.renderer.OpenGLContext

/**
 * Factory for creating FaceTrack instances.
 */
interface FaceTrackFactory {
    /**
     * Create a new FaceTrack instance using the provided FileSystem.
     *
     * The returned [FaceTrack] instance is initialized with an "empty" state.
     */
    fun create(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTrack>>
}
