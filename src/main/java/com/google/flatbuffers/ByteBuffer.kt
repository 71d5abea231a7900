package com.google.flatbuffers

/**
 * The buffer flatbuffers-java's Table reads, under the name the loader and FlatScene import.
 */
typealias ByteBuffer = java.nio.ByteBuffer
