/*
 * Callback through which a component hands raw byte data to its delegate.
 */
package com.velrezo.evrivik.view

interface EvrivikDelegate {
    fun sendEvrivikData(data: ByteArray)
}
