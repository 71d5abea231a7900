package co.evrivik.tracker

/**
 * FaceTrackImplementation sets Empty on creation, and otherwise sets the status from whether a
 * result exists.
 */
enum class FaceTrackStatus {
  /**
   * The track is newly created and has not been updated with
   * [newTrack].
   */
  Empty,

  /**
   * The face tracker tried tracking but no faces were found.
   */
  NoFacesDetected,

  /**
   * The face tracker found a face and tracking was successfully performed.
   */
  Valid,
}
