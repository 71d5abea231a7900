/*
 * Tracks one texture, returning the next tracker and a nullable result.
 */
package co.evrivik.tracker

interface FaceTracker {
    val version: String
    fun track(image: OpenGLTexture): Pair<FaceTracker, FaceTrackerResult?>
    val blendshapeNames: List<String>
}
