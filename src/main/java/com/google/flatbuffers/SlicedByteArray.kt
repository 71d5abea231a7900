/*
 * A byte view over a shared array starting at an offset, so reads, writes and slices index from
 * start; the constructor rejects start plus length beyond the array.
 */
package com.google.flatbuffers

import kotlin.math.max

class SlicedByteArray(
    val array: ByteArray,
    val start: Int = 0,
    private val length: Int = array.size - start

) {
    val size = array.size - start

    init {
        if (start + length > array.size) {
            throw IndexOutOfBoundsException("Array index $start out of bounds ${array.size}")
        }
    }

    operator fun get(index: Int): Byte {
        return array[start + index]
    }

    operator fun set(index: Int, value: Byte): Byte {
        array[start + index] = value
        return value
    }

    fun slice(start: Int): SlicedByteArray {
        val newStart = this.start + start
        val newLength = length - start
        // Example: length 10 sliced at 4 gives start+4 and length 6; slicing past the end clamps
        // length to 0.
        return SlicedByteArray(array, newStart, max(0, newLength))
    }

    fun slicedArray(): ByteArray {
        // At offset zero the backing array itself is returned, so writes to it show through;
        // otherwise a copy is returned.
        if (start == 0) return array
        return array.sliceArray(start until array.size)
    }

}
