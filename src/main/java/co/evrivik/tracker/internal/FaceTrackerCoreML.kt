/*
 * Builds four face-tracker variants from two model names, each either raw or wrapped in
 * stabilisation. A raw variant first creates FaceDetectorYoloFace500k. Once that succeeds, it
 * loads the TFLite tracker for the named model around a FaceDetectorFallback. A processed variant
 * maps a successful raw tracker into FaceTrackerProcessed. Continuations run on the GL context's
 * dispatch queue, and failures travel inside the returned Try.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.Future
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.math.SNRStabilizer
import co.evrivik.renderer.OpenGLContext
import co.evrivik.tracker.FaceTracker

/**
 * The face models, each loaded as <name>.tflite and <name>.json. Size16_192 takes a 192x192 input.
 */
private const val modelSize16 = "face-size16"
private const val modelSize16_192 = "face-size16_192"

fun faceTrackerCoreMLSize16Raw(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTracker>> =
    faceTrackerTFLite(fileSystem, context, modelSize16)

/**
 * Each processed variant creates its own raw tracker rather than sharing one with the raw factory.
 */
fun faceTrackerCoreMLSize16Processed(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTracker>> =
    processed(faceTrackerCoreMLSize16Raw(fileSystem, context), context)

fun faceTrackerCoreMLSize16_192_Raw(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTracker>> =
    faceTrackerTFLite(fileSystem, context, modelSize16_192)

fun faceTrackerCoreMLSize16_192_Processed(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTracker>> =
    processed(faceTrackerCoreMLSize16_192_Raw(fileSystem, context), context)

/**
 * The face model behind a detector that takes the face box from the previous frame's result while
 * it holds a face, and runs the Yolo face detector otherwise.
 */
private fun faceTrackerTFLite(fileSystem: FileSystem, context: OpenGLContext, modelName: String): Future<Try<FaceTracker>> =
    with(FutureClientOnDispatchQueue(context.dispatchQueue)) {
        // The tracker is created only after the detector exists, and it receives that detector as
        // the fallback's second detector.
        FaceDetectorYoloFace500k.create(fileSystem, context).flatMapTry { yolo ->
            FaceTrackerTFLite.create(fileSystem, modelName, context, FaceDetectorFallback(FaceDetectorTrackerResult(), yolo))
        }
    }

/**
 * Stabilises the results' position, scale, rotation and blendshapes.
 */
private fun processed(tracker: Future<Try<FaceTracker>>, context: OpenGLContext): Future<Try<FaceTracker>> =
    with(FutureClientOnDispatchQueue(context.dispatchQueue)) {
        tracker.mapTry {
            // Every stabiliser is a separate instance. The three pose streams take 0.8 and 0.05.
            // The blendshape stabiliser takes 0.1 as its second argument, and its BPStabilize
            // starts from an empty map.
            FaceTrackerProcessed(it, SNRStabilizer(0.8f, 0.05f), SNRStabilizer(0.8f, 0.05f), SNRStabilizer(0.8f, 0.05f),
                BPStabilize(SNRStabilizer(0.8f, 0.1f), emptyMap()))
        }
    }
