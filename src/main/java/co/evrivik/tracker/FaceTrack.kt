package co.evrivik.tracker

interface FaceTrack : FaceTrackerResult {
    /**
     * Nullable result, so callers must handle no new track for this image.
     */
    fun newTrack(image: OpenGLTexture): FaceTrack?

    /** Returns runtime track status */
    val status: FaceTrackStatus

    /** Returns the version */
    val version: String
}
