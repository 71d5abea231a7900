/*
 * Helpers for the tracker: a float clamp, conversion of packed RGB buffers (floats or bytes) into
 * opaque ARGB bitmaps, element-wise FloatArray arithmetic with x/y/z/w accessors, and a quaternion
 * transform. The functions are independent, with no shared state.
 */
package co.evrivik.tracker

import android.graphics.Bitmap

import co.evrivik.math.Quaternion

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.Arrays
import kotlin.math.max
import kotlin.math.min

fun Float.clamp(min: Float, max: Float) = Math.max(min, Math.min(max, this))


/**
 * Reads three floats per pixel by absolute index from 0, so the buffer's position is ignored and
 * not moved; it needs at least width*height*3 values. Each channel is clamped to [0,1] and scaled
 * by 255 with truncation, e.g. 0.5 becomes 127.
 */
fun FloatBuffer.toBitmap(width: Int, height: Int): Bitmap {
    val buffer = IntArray(width*height)
    for (i in 0 until height) {
        for (j in 0 until width) {
            val id = i*width + j
            val red = (this.get(id*3+0).clamp(0f, 1f) * 255).toInt()
            val green = (this.get(id*3+1).clamp(0f, 1f) * 255).toInt()
            val blue = (this.get(id*3+2).clamp(0f, 1f) * 255).toInt()
            // -0x1000000 sets the alpha byte to 0xFF, so every pixel is fully opaque; red sits in
            // bits 16-23, green in 8-15 and blue in 0-7.
            buffer[id] = -0x1000000 or (red shl 16) or (green shl 8) or blue
        }
    }
    return Bitmap.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888)
}

fun ByteBuffer.toBitmap(width: Int, height: Int): Bitmap {
    val buffer = IntArray(width*height)
    for (i in 0 until height) {
        for (j in 0 until width) {
            val id = i*width + j
            // Masking with 0xff reads the signed byte as unsigned, e.g. byte -1 becomes 255.
            val red = (this.get(id*3+0).toInt()) and 0xff
            val green = (this.get(id*3+1).toInt()) and 0xff
            val blue = (this.get(id*3+2).toInt()) and 0xff
            buffer[id] = -0x1000000 or (red shl 16) or (green shl 8) or blue
        }
    }
    return Bitmap.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888)
}

/**
 * Scans indices 0 until limit regardless of position; starting from 0 means a buffer of only
 * negative values yields 0.
 */
private fun FloatBuffer.max(): Float {
    var best = 0f
    for (i in 0 until this.limit()) best = max(best, this.get(i))
    return best
}

private fun ByteBuffer.max(): Int {
    var best = 0
    // Uses absolute values, so a byte of -128 counts as 128.
    for (i in 0 until this.limit()) best = max(best, Math.abs(this.get(i).toInt()))
    return best
}

/**
 * Binary array operators produce the shorter operand's length, e.g. size 3 plus size 2 gives size
 * 2; the scalar forms keep the full length.
 */
operator infix fun FloatArray.plus(oth: FloatArray) = FloatArray(min(this.size, oth.size)) {this[it] + oth[it]}
operator infix fun FloatArray.minus(oth: FloatArray) = FloatArray(min(this.size, oth.size)) {this[it] - oth[it]}
operator fun FloatArray.unaryMinus() = FloatArray(this.size) {-this[it]}
operator infix fun FloatArray.times(oth: FloatArray) = FloatArray(min(this.size, oth.size)) {this[it] * oth[it]}
operator infix fun FloatArray.times(oth: Float) = FloatArray(this.size) {this[it] * oth}
operator infix fun FloatArray.div(oth: FloatArray) = FloatArray(min(this.size, oth.size)) {this[it] / oth[it]}
operator infix fun FloatArray.div(oth: Float) = FloatArray(this.size) {this[it] / oth}

/**
 * Accessors map x, y, z and w to indices 0-3 and throw on arrays too short.
 */
var FloatArray.x: Float get() = this[0]; set(x) { this[0] = x }
var FloatArray.y: Float get() = this[1]; set(y) { this[1] = y }
var FloatArray.z: Float get() = this[2]; set(z) { this[2] = z }
var FloatArray.w: Float get() = this[3]; set(w) { this[3] = w }

fun FloatArray.asString() = Arrays.toString(this)

fun float2(x: Float, y: Float) = floatArrayOf(x, y)
fun float2(arr: FloatArray) = floatArrayOf(arr[0], arr[1])

fun Quaternion.mirrorQuaternionAroundY(): Quaternion {
    return Quaternion(-r, i, j, -k)
}
