/*
 * Exposes one factory that passes field of view, width-to-height ratio, avatar width and z
 * unchanged to FaceTrackerReprojectorFixedZ.
 */
package co.evrivik.tracker

import co.evrivik.tracker.internal.FaceTrackerReprojectorFixedZ

class FaceTrackerReprojectors {
  companion object {
    fun fixedZReprojector(fovDegrees: Float,
                          widthToHeight: Float,
                          avatarWidth: Float,
                          z: Float): FaceTrackerReprojector {
      return FaceTrackerReprojectorFixedZ(fovDegrees, widthToHeight, avatarWidth, z)
    }
  }
}
