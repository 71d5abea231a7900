/*
 * Runs a TFLite face model on a resized copy of the frame and turns its grid output into one face
 * rectangle in image pixels. detect resizes the texture and runs the model inside the resizer
 * callback. It then decodes every anchor at or above the objectness threshold, keeps the largest
 * box, and converts it from normalized model space to an enlarged square in pixels. The instance
 * carries no per-frame state and returns itself. Instances come from create, which loads the model
 * on the context's dispatch queue.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.Future
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.renderer.OpenGLContext
import co.evrivik.tracker.OpenGLTexture
import java.nio.FloatBuffer
import kotlin.math.exp

class FaceDetectorYoloFace500k private constructor(
    private val model: TfLiteModel,
    context: OpenGLContext
) : FaceDetector {

    companion object {

        /**
         * The minimum sigmoid objectness for an anchor box to be kept; 0.5 corresponds to a raw
         * logit of 0.
         */
        private const val objThreshold = 0.5f
        /**
         * Six (width, height) anchor pairs in model input pixels, read at anchor*2 and anchor*2+1.
         */
        private val anchors = floatArrayOf(
            5.0f, 8.0f, 8.0f, 14.0f, 14.0f, 25.0f,
            26.0f, 43.0f, 51.0f, 80.0f, 112.0f, 155.0f
        )

        fun create(
            fileSystem: FileSystem,
            context: OpenGLContext
        ): Future<Try<FaceDetectorYoloFace500k>> {
            // A failed model load stays a failed Try and never reaches the constructor.
            return with(FutureClientOnDispatchQueue(context.dispatchQueue)) {
                TfLiteModel.create(
                    fileSystem,
                    "yoloface-500k"
                ).mapTry {
                    FaceDetectorYoloFace500k(
                        it,
                        context
                    )
                }
            }
        }
    }

    private val resizer = Resizer(
        model.inputWidth,
        model.inputHeight,
        model.inputChannels,
        context,
        ::ResizerGL20
    )

    override fun detect(
        image: OpenGLTexture,
        trackerResult: FaceTrackerResultInternal?
    ): Pair<FaceDetector, Rect?> {
        // Set inside the resize callback; if the callback never runs, it stays null and detect
        // returns a null rectangle.
        var floatBuffer: FloatBuffer? = null
        resizer.resize(image) {
            floatBuffer = model.runOnInput(it)[0] as FloatBuffer
        }
        return floatBuffer?.let { output ->
            val inputWidth = image.width.toFloat()
            val inputHeight = image.height.toFloat()
            Pair(
                this,
                adjustFinalRect(
                    selectRect(
                        decodeYoloOutput(
                            output
                        )
                    ),
                    inputWidth,
                    inputHeight
                )
            )
        } ?: Pair(this, null)
    }

    /**
     * Example on a 640x480 image with center (0.5, 0.25) and size (0.1, 0.2): the size becomes
     * 64x96, squares to 96, and enlarges to 115.2. x becomes 320 - 57.6 = 262.4 and y becomes 360
     * - 63.36 = 296.64.
     */
    private fun adjustFinalRect(rect: Rect?, inputWidth: Float, inputHeight: Float): Rect? {
        if (rect == null) {
            return null
        }
        return RectBuilder(rect).apply {
            width *= inputWidth
            height *= inputHeight

            // make it square
            width = Math.max(width, height)
            // Width already holds the maximum here, so height simply becomes equal to it.
            height = Math.max(width, height)

            // enlarge by 20%
            width *= 1.2f
            height *= 1.2f

            // convert to pixels, flip y and move the origin from the center to the corner
            x *= inputWidth
            y = (1f - y) * inputHeight
            x -= width / 2f
            // Subtracting 1.1 times the half height, rather than the half, puts the origin 10% of
            // a half height further from the center than x.
            y -= 1.1f * height / 2f
        }.build()
    }

    private fun selectRect(rects: List<Rect>): Rect? {
        if (rects.size <= 0) {
            return null
        }
        // Boxes are not merged: the largest area wins, and because the sort is stable, ties keep
        // grid order.
        return rects.sortedByDescending { it.area() }[0]
    }

    private fun sigmoid(x: Float): Float {
        return 1 / (1 + exp(-x))
    }

    private fun decodeYoloOutput(output: FloatBuffer): List<Rect> {
        val rects = ArrayList<Rect>()
        // The layout is fixed at 32 rows by 40 columns with 6 anchors of 6 values each, so the
        // buffer must hold at least 46080 floats.
        val gridHeight = 32
        val gridWidth = 40
        val valuesPerAnchor = 5 + 1
        val anchorsNum = 6

        for (n in 0 until gridHeight) {
            for (m in 0 until gridWidth) {
                for (anchor in 0 until anchorsNum) {
                    // each grid cell holds anchorsNum anchors of valuesPerAnchor values: x, y, w, h, objectness, class
                    val start = n * gridWidth * anchorsNum * valuesPerAnchor + m * anchorsNum * valuesPerAnchor + anchor * valuesPerAnchor
                    // For row 1, column 2, anchor 3, the record starts at 1440 + 72 + 18 = 1530.
                    // The class value at offset 5 is never read.
                    val objectness = sigmoid(output.get(start + 4))
                    if (objectness >= objThreshold) {
                        // The cell index plus a sigmoid offset, divided by the grid size, spans 0
                        // to 1 over the whole input; for example, column 10 with offset 0.5 gives
                        // 10.5 / 40 = 0.2625.
                        val cx = (m + sigmoid(output.get(start + 0))) / gridWidth
                        val cy = (n + sigmoid(output.get(start + 1))) / gridHeight
                        // The anchor size times exp of the logit, divided by the model input size,
                        // gives the width and height as fractions of the input.
                        val w = anchors[anchor * 2] * exp(output.get(start + 2)) / model.inputWidth
                        val h = anchors[anchor * 2 + 1] * exp(
                            output.get(start + 3)
                        ) / model.inputHeight

                        rects.add(Rect(cx, cy, w, h))
                    }
                }
            }
        }
        return rects
    }
}
