/*
 * Tracks a face in an OpenGL texture by getting a crop rectangle from a detector, resizing that
 * crop to the model's input, running a TFLite model on it and turning the outputs into blendshape
 * weights, rotation, nose position and scale. Tracking never changes a tracker: each track call
 * returns a new tracker holding the latest result, which is passed to the detector on the next
 * frame. Creation loads the model and its JSON metadata at the same time and builds the tracker
 * once both have loaded.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.allFutures
import co.evrivik.functional.Try
import co.evrivik.functional.tryAll
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.math.Vec4
import co.evrivik.renderer.OpenGLContext
import co.evrivik.tracker.FaceTracker
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

import java.nio.FloatBuffer
import java.util.Scanner

import org.json.JSONObject

class FaceTrackerTFLite(
	override val version: String,
	override val blendshapeNames: List<String>,
	private val model: TfLiteModel,
	private val detector: FaceDetector,
	private val scaleParams: Vec2,
	private val resizer: Resizer,
	private val previousResult: FaceTrackerResultImpl?,
) : FaceTracker {
	/**
	 * Starts as the cropped image; it stays this one-element buffer if the resizer never calls
	 * back.
	 */
	private val emptyFloatBuffer: FloatBuffer = FloatBuffer.allocate(1)

	/**
	 * Sizes the resizer to the model's input width, height and channels and starts with no
	 * previous result.
	 */
	private constructor(model: TfLiteModel, metadata: Metadata, context: OpenGLContext, detector: FaceDetector) : this(
		metadata.version,
		metadata.blendshapeNames,
		model,
		detector,
		scaleParams = metadata.scaleParams,
		resizer = Resizer(
			model.inputWidth,
			model.inputHeight,
			model.inputChannels,
			context,
		) { width, height, channels ->
			ResizerGL20(width, height, channels)
		},
		previousResult = null,
	)

	/**
	 * The detector may return an updated detector along with the bounds. With null bounds, the
	 * previous result is dropped, so the next frame is detected without one.
	 */
	override fun track(image: OpenGLTexture): Pair<FaceTracker, FaceTrackerResult?> = detector.detect(image, previousResult).let { (detector, bounds) ->
		if(bounds == null) {
			FaceTrackerTFLite(
				version,
				blendshapeNames,
				model,
				detector,
				scaleParams = scaleParams,
				resizer = resizer,
				previousResult = null,
			) to null
		} else {
			// Converts pixel bounds to fractions of the image, e.g. x = 320 on a 640-wide image
			// becomes 0.5.
			val normalizedBounds = RectBuilder(bounds).also {
				it.x /= image.width.toFloat()
				it.y /= image.height.toFloat()
				it.width /= image.width.toFloat()
				it.height /= image.height.toFloat()
			}
			var output: Map<Int, Any?> = HashMap()
			var croppedImage: FloatBuffer = emptyFloatBuffer
			// the model runs on the resized input inside the resizer callback
			resizer.resize(image, normalizedBounds.build()) {
				output = model.runOnInput(it)
				// The resizer reuses its buffer for the next frame, so the result keeps a copy.
				croppedImage = FloatBuffer.allocate(it.limit()).put(it.duplicate().also { input -> input.rewind() })
				croppedImage.rewind()
			}
			// Output 2 holds at least eight floats: indices 0–3 are the rotation quaternion, 4–6 the nose
			// position within the crop, and 7 the raw scale value.
			val pose = output[2] as FloatBuffer
			val rotation = Vec4(pose[0], pose[1], pose[2], pose[3])
			// Maps the raw scale through the metadata's scale and offset, e.g. raw 2 with scale 4
			// and offset 0.1 gives 0.6.
			val distance = pose[7] / scaleParams.x + scaleParams.y
			val noseNormalized = Vec3(pose[4], pose[5], pose[6])
			// Output 1 holds the face score, and a score above 0.3 marks a face.
			val score = (output[1] as FloatBuffer)[0]
			val blendshapes = HashMap<String, Float>().apply {
				val values = output[0] as FloatBuffer?
				if (values == null || values.limit() < blendshapeNames.size) return@apply
				for (i in blendshapeNames.indices) {
					put(blendshapeNames[i], values[i])
				}
			}
			// Maps the nose from crop coordinates to image coordinates, e.g. crop origin 0.25,
			// extent 0.5 and nose 0.5 give 0.5.
			val nosePosition = noseNormalized.xy * normalizedBounds.extent + normalizedBounds.origin
			// The scale is made relative to the whole image by the crop's width fraction.
			val imageScale = distance * normalizedBounds.width
			val result = FaceTrackerResultImpl(
				blendshapes = blendshapes,
				normalizedImagePosition = nosePosition,
				normalizedImageScale = imageScale,
				rotationQuaternion = rotation,
				isFace = score > 0.3f,
				headPosInCrop = noseNormalized.xy,
				scaleInCrop = distance,
				cropRect = bounds,
				croppedImage = croppedImage,
			)
			// Reuses the model, detector and resizer and replaces only the previous result.
			FaceTrackerTFLite(
				version,
				blendshapeNames,
				model,
				detector,
				scaleParams = scaleParams,
				resizer = resizer,
				previousResult = result,
			) to result
		}
	}

	private data class Metadata(
		val blendshapeNames: List<String>,
		val scaleParams: Vec2,
		val version: String,
	)



	companion object {
		private fun loadMetadata(fileSystem: FileSystem, labelPath: Path, dispatchQueue: DispatchQueue): Future<Try<Metadata>> =
			with(FutureClientOnDispatchQueue(dispatchQueue)) {
				fileSystem.fileAt(labelPath).mapTryFlat {
					it.readAllText()
				}.mapTryFlat {
					// The \A delimiter reads the whole text as one token, and empty input yields
					// "".
					val text = Scanner(it).useDelimiter("\\A").let { scanner -> if(scanner.hasNext()) scanner.next() else "" }
					// Any missing key or wrong type throws, and the catch below turns that into an
					// error result.
					try {
						val json = JSONObject(text)
						val blendshapeNames = json
							.getJSONObject("model_metadata")
							.getJSONObject("outputs")
							.getJSONObject("blendshapes")
							.getJSONArray("names").let { array ->
								Array(array.length()) { "" }.apply {
									for(i in 0 until array.length()) {
										set(i, array.getString(i))
									}
								}
							}
						val scaleParams = json
							.getJSONObject("model_metadata")
							.getJSONObject("outputs")
							.getJSONObject("transforms")
							.getJSONObject("scale_normalization").let {
								Vec2(
									x = it.getDouble("scale"),
									y = it.getDouble("offset"),
								)
							}
						// The version string comes from the base model path in settings.
						val modelName: String = json
							.getJSONObject("settings")
							.getString("is_face.base_model_path")
						Try.Value(
							Metadata(
								blendshapeNames = blendshapeNames.toList(),
								scaleParams = scaleParams,
								version = modelName,
							)
						)
					} catch (e: Exception) {
						Try.Error(e)
					}
				}
			}

		fun create(fileSystem: FileSystem, modelName: String, context: OpenGLContext, detector: FaceDetector): Future<Try<FaceTrackerTFLite>> {
			// Model and metadata start loading without waiting for each other, and the metadata is
			// read from the model name plus ".json".
			val modelFuture = TfLiteModel.create(fileSystem, modelName)
			val metadataFuture = loadMetadata(
				fileSystem,
				Path("$modelName.json"),
				context.dispatchQueue
			)
			return with(FutureClientOnDispatchQueue(context.dispatchQueue)) {
				// tryAll merges both results, so a failure in either fails creation and the
				// constructor runs only on success.
				allFutures(modelFuture, metadataFuture).map {
					it.tryAll()
				}.mapTry { (model, metadata) ->
					FaceTrackerTFLite(model, metadata, context, detector)
				}
			}
		}
	}
}
