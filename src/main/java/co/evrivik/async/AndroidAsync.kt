/*
 * Supplies the Android/JVM bodies for the platform threading hooks declared with expect. It
 * sleeps, starts looper-backed or plain threads, checks thread identity, and bridges to kotlinx
 * runBlocking. Its freeze helpers return their argument unchanged.
 */
package co.evrivik.async

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

actual fun threadSleep(milliseconds: Int) {
	try {
		Thread.sleep(milliseconds.toLong())
	} catch (e: InterruptedException) {
		// Ignore this; reachable if thread wakes up early due to interruption.
	}
}


/**
 * The thread is started before its looper is read, because a HandlerThread only has a looper once
 * it runs.
 */
actual fun createHandlerThread(name: String): Handler {
    val thread = HandlerThread(name)
    thread.start()
    return NamedHandler(looper = thread.looper, name = name)
}


actual fun runInThread(fn: () -> Unit) {
	Thread {
		fn()
	}.start()
}

actual fun isMainThread(): Boolean = Looper.getMainLooper().thread.id == threadId()

actual fun threadId(): Long = Thread.currentThread().id

actual fun <T> runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
	return kotlinx.coroutines.runBlocking(context, block)
}

@Suppress("UNUSED")
actual fun <T> forbidFreezing(obj: T): T {
	// No-op here; the object is returned unchanged.
	return obj
}

@Suppress("UNUSED")
actual fun <T> freezeObject(obj: T): T {
	return obj
}
