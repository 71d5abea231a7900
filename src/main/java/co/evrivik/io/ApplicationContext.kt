/*
 * cacheDir() hands this wrapper to a top-level cacheDir function.
 */
package co.evrivik.io

import android.content.Context

/**
 * The Android context the file systems read assets, the package and the cache folder from.
 */
class ApplicationContext(val context: Context) {
    fun cacheDir(): Path = cacheDir(this)
}
