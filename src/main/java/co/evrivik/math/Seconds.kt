/*
 * Seconds is only another name for Float, so the two mix freely.
 */
package co.evrivik.math

typealias Seconds = Float
