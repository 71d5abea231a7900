/*
 * Declares platform-specific threading and object-freezing helpers as expect functions; each
 * target platform must supply a matching actual declaration.
 */
package co.evrivik.async

import android.os.Handler

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

expect fun threadSleep(milliseconds: Int)

expect fun createHandlerThread(name: String): Handler

expect fun runInThread(fn: () -> Unit)

expect fun isMainThread(): Boolean

expect fun threadId(): Long

expect fun <T> runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T

expect fun <T> forbidFreezing(obj: T): T

expect fun <T> freezeObject(obj: T): T
