/*
 * Supplies Android I/O defaults: a shared asynchronous I/O queue, development resource paths, and
 * the cache directory.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.PoolRef
import java.util.concurrent.ForkJoinPool

val ioDispatchQueue: DispatchQueue = DispatchQueue(
    PoolRef(ForkJoinPool(16)),
    "IO Async Queue"
)

/**
 * Common resource paths are listed before Android-specific ones.
 */
fun developmentResourceDirs(): Array<String> =
    RESOURCE_PATHS_COMMON + RESOURCE_PATHS_ANDROID

fun cacheDir(context: ApplicationContext): Path =
    Path(context.context.cacheDir.absolutePath)
