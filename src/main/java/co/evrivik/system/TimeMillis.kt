/*
 * Property form of getTimeMillis, read afresh on every access rather than stored once.
 */
package co.evrivik.system

val timeMillis: Long get() = getTimeMillis()
