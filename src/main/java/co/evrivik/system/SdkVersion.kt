/*
 * Holds the SDK version string as a compile-time constant.
 */
package co.evrivik.system

const val EVRIVIK_SDK_VERSION = "0.1.2020-12-16T11:35"
