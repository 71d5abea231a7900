/*
 * Each backend subclass wraps one way of running work: an Android Handler, a ForkJoinPool, any
 * Executor, or a function that receives each task. NamedHandler is a Handler bound to a given
 * Looper that also carries a name.
 */
package co.evrivik.async

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool

/** What runs a DispatchQueue's functions. */
sealed class DispatchQueueBackend

class HandlerRef(val ref: Handler) : DispatchQueueBackend()

class PoolRef(val ref: ForkJoinPool) : DispatchQueueBackend()

class ExecutorRef(val ref: Executor) : DispatchQueueBackend()

class QueueMethodRef(val ref: (() -> Unit) -> Unit) : DispatchQueueBackend()

class NamedHandler(looper: Looper, val name: String) : Handler(looper)
