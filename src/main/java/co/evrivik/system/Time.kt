/*
 * Reads the current wall-clock time as milliseconds since the epoch.
 */
package co.evrivik.system

fun getTimeMillis(): Long = System.currentTimeMillis()
