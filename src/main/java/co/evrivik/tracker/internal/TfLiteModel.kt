/*
 * Loads a TensorFlow Lite model into a direct buffer, builds a CPU interpreter at once and a
 * GPU-delegate interpreter in the background, and caches each finished model by name. runOnInput
 * uses the GPU interpreter and its queue once the GPU future holds a value, and otherwise uses the
 * CPU ones, blocking until inference ends. Outputs are written into one preallocated FloatBuffer
 * per output tensor. These buffers are shared by all calls and returned directly, so the next run
 * overwrites them.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.ReentrantLock
import co.evrivik.async.queueAndWait
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.logging.Logger
import co.evrivik.logging.logWarning
import co.evrivik.logging.time
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.HashMap
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

class TfLiteModel private constructor(
	private val interpreter: Interpreter,
	private val gpuInterpreter: Future<Interpreter?>,
	private val queue: DispatchQueue,
	private val gpuQueue: DispatchQueue) {
	/**
	 * Keyed by output tensor index, the map form that runForMultipleInputsOutputs fills.
	 */
	private val results: MutableMap<Int, FloatBuffer> = HashMap()
	private val outputSizes: Array<IntArray> = Array(interpreter.outputTensorCount) {
		interpreter.getOutputTensor(it).shape()
	}
	private val outputBuffers: Array<FloatBuffer> = Array(interpreter.outputTensorCount) {
		// Capacity is the product of the shape's dimensions, so a shape of [1, 10, 4] gives 40
		// floats, or 160 bytes.
		ByteBuffer.allocateDirect(Float.SIZE_BYTES * interpreter.getOutputTensor(it).shape().reduce{ x, y -> x * y }).asFloatBuffer()
	}

	init {
		for (index in 0 until interpreter.outputTensorCount) {
			results[index] = outputBuffers[index]
		}
	}

	/**
	 * Input tensor 0 is read as [batch, height, width, channels].
	 */
	val inputWidth = interpreter.getInputTensor(0).shape()[2]
	val inputHeight = interpreter.getInputTensor(0).shape()[1]
	val inputChannels = interpreter.getInputTensor(0).shape()[3]

	fun runOnInput(inputData: Buffer): Map<Int, FloatBuffer> {
		// Prefer the GPU interpreter and its queue once it has finished initializing
		var selectedInterpreter = interpreter
		var selectedQueue = queue
		// This is null while the GPU future is unresolved or resolved to null, and the CPU path is
		// then used.
		val gpuValue = gpuInterpreter.currentValue
		if (gpuValue != null) {
			selectedInterpreter = gpuValue
			selectedQueue = gpuQueue
		}
		return queueAndWait(selectedQueue) {
			// Rewinding inside the queued block resets each buffer's position before the
			// interpreter writes. This keeps the reset serialized with the run on the same queue.
			results.forEach { (_, buffer) ->
				buffer.rewind()
			}
			val inputs = arrayOf(inputData)
			selectedInterpreter.runForMultipleInputsOutputs(inputs, results)
			results
		}
	}

	companion object {
		private val modelCacheLock = ReentrantLock()
		private val modelCache = HashMap<String, TfLiteModel>()

		private fun loadModelFile(fileSystem: FileSystem, modelPath: Path, dispatchQueue: DispatchQueue): Future<Try<ByteBuffer>> {
			FutureClientOnDispatchQueue(dispatchQueue).run {
				return fileSystem.fileAt(modelPath).mapTryFlat {
					it.readAllBytes()
				}.mapTry {
					ByteBuffer.allocateDirect(it.size).also { buffer ->
						buffer.order(ByteOrder.nativeOrder())
						buffer.put(it)
					}
				}
			}
		}

		private fun createInterpreter(modelData: ByteBuffer, gpuQueue: DispatchQueue): Pair<Try<Interpreter>, Future<Interpreter?>> {
			val interpreterResult: Try<Interpreter> = try {
				Try.Value(Interpreter(
					modelData,
					Interpreter.Options().setAllowFp16PrecisionForFp32(true)))
			} catch (e: Exception) {
				Try.Error(e)
			}
			val logger = Logger.time()
			// Builds from the same modelData buffer on gpuQueue. A failure here is caught and
			// logged, and it does not fail model creation.
			val gpuInterpreterFuture = Future.async(gpuQueue) {
				val gpuResult: Try<Interpreter> = try {
					val delegate = GpuDelegate(
						GpuDelegate.Options()
							.setPrecisionLossAllowed(true)
							.setInferencePreference(GpuDelegate.Options.INFERENCE_PREFERENCE_SUSTAINED_SPEED))
					val gpuInterpreter = Interpreter(
						modelData,
						Interpreter.Options().setAllowFp16PrecisionForFp32(true))
					gpuInterpreter.modifyGraphWithDelegate(delegate)
					logger.debug("TfLite GPU Interpreter initialized")
					Try.Value(gpuInterpreter)
				} catch (e: Exception) {
					Try.Error(e)
				}
				gpuResult.logWarning("TfLite GPU Interpreter creation failed")
			}
			return Pair(interpreterResult, gpuInterpreterFuture)
		}

		fun create(fileSystem: FileSystem, modelName:String): Future<Try<TfLiteModel>> {
			// The lock covers only the lookup, so two concurrent misses for one name each build a
			// model and the last one is stored.
			modelCacheLock.lock()
			val cachedModel = modelCache[modelName]
			modelCacheLock.unlock()
			if (cachedModel != null) {
				return Future(Try.success(cachedModel))
			}
			val queue = DispatchQueue("TfLite $modelName Thread")
			val gpuQueue = DispatchQueue("TfLite $modelName GPU Thread")
			return FutureClientOnDispatchQueue(queue).run {
				loadModelFile(fileSystem, Path("$modelName.tflite"), queue).mapTry {
					val logger = Logger.time()
					createInterpreter(it, gpuQueue).also {
						logger.debug("TfLite $modelName initialized")
					}
				}.mapTry {
					// getOrThrow turns a CPU interpreter failure into the error of the returned
					// Try.
					TfLiteModel(it.first.getOrThrow(), it.second, queue, gpuQueue).also {
						modelCacheLock.lock()
						modelCache[modelName] = it
						modelCacheLock.unlock()
					}
				}
			}
		}
	}
}
