/*
 * Decides once whether the app runs on an emulator by matching Build fingerprint, model,
 * manufacturer, brand, device and product strings, then hands out that cached answer.
 */
package co.evrivik.renderer

import android.os.Build

private val isEmulator = Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || (Build.BRAND.startsWith("google") && Build.DEVICE.startsWith("generic"))
        || "google_sdk" == Build.PRODUCT

/**
 * Each call returns the same stored value without reading Build again.
 */
fun isEmulator() = isEmulator
