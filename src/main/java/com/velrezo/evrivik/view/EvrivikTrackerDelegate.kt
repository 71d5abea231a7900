/*
 * Callback interface for receiving each new face tracker result.
 */
package com.velrezo.evrivik.view

import co.evrivik.tracker.FaceTrackerResult

interface EvrivikTrackerDelegate {
  fun onNewFaceTrackerResult(faceTrackerResult: FaceTrackerResult)
}
