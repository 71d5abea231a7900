/*
 * Describes one vertex attribute; offset turns a float offset into bytes, keeping -1 when unset.
 */
package co.evrivik.renderer

import co.evrivik.functional.flazy

class VertexAttribute(val name: String, val dimension: Int, private val offsetInFloats: Int = -1) {
    val offset: Int by flazy {
        if (offsetInFloats >= 0) offsetInFloats * 4 else -1
    }
}
