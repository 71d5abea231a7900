/*
 * Implements a multi-valued push stream on top of single-shot futures. Each instance is driven by
 * a generator that receives two callbacks: fire, which stores the value as the latest and calls
 * every registered observer, and end, which fulfills the `last` future with that latest value. A
 * subscriber gets the stored latest value immediately, then every later one. Operators such as
 * map, filter and flatMap build a new Observable whose generator subscribes to this one and ends
 * when this one's `last` completes; the companion helpers merge or combine several sources.
 */
package co.evrivik.async

class Observable<T : Any> private constructor(
    private val observers: SynchronizedList<(T) -> Unit>,
    private val lastValue: AtomicReference<T?>,
    val last: Future<T>,
    private val startThreadId: Long,
    val id: Int,
    private val dispatchQueue: DispatchQueue
) : FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {

    /**
     * Gives each new instance the calling thread's id and the next id from the shared counter, so
     * the first Observable created gets id 1.
     */
    constructor(
        dispatchQueue: DispatchQueue,
        generator: ((T) -> Unit, () -> Unit) -> Unit,
    ) : this(
        SynchronizedList(),
        AtomicReference(null),
        threadId(),
        idGenerator.addAndGet(1),
        dispatchQueue,
        generator)

    /**
     * Builds `last` as a Future that runs the generator with fire and end wired to the shared
     * observer list and latest-value holder.
     */
    private constructor(
        observers: SynchronizedList<(T) -> Unit>,
        lastValue: AtomicReference<T?>,
        startThreadId: Long,
        id: Int,
        dispatchQueue: DispatchQueue,
        generator: ((T) -> Unit, () -> Unit) -> Unit,
    ) : this(
        observers,
        lastValue,
        Future(dispatchQueue) { fulfill ->
            // Every fired value is stored and broadcast; ending fulfills `last` with the latest value
            val fire = { value: T ->
                lastValue.set(value)
                observers.forEach { it(value) }
            }
            // Ending fulfills `last` with whatever was fired most recently, so a value fired after
            // end is stored but does not change `last`.
            generator(fire) { fulfill(lastValue.get() as T) }
        },
        startThreadId,
        id,
        dispatchQueue
    )

    constructor(dispatchQueue: DispatchQueue, vararg futures: Future<out T>) : this(dispatchQueue, futures.toList())

    constructor(dispatchQueue: DispatchQueue, futures: Collection<Future<out T>>) : this(
        dispatchQueue,
        { fire, end ->
            if (futures.isEmpty()) {
                // An empty collection ends at once without firing anything.
                end()
            } else {
                // Counts down once per completed future: with three futures, the third completion
                // brings the count to zero and ends the stream.
                val remaining = AtomicInt(futures.size)
                for (future in futures) future.whenDone(dispatchQueue) { value ->
                    fire(value)
                    if (remaining.addAndGet(-1) <= 0) end()
                }
            }
        }
    )

    /**
     * Starts with the value already stored and `last` already fulfilled, so any subscriber
     * receives it immediately.
     */
    constructor(dispatchQueue: DispatchQueue, value: T) : this(
        SynchronizedList(),
        AtomicReference(value),
        Future(value),
        threadId(),
        idGenerator.addAndGet(1),
        dispatchQueue
    )

    val value: T? get() = lastValue.get()

    fun subscribe(observer: (T) -> Unit) {
        observers.add(observer)
        // Replays the current latest value, if any, to the new observer right after registering
        // it.
        lastValue.get()?.let(observer)
    }

    fun unsubscribe(observer: (T) -> Unit) {
        // Removal matches by reference, so only the exact lambda instance passed to subscribe is
        // dropped, and every copy of it is removed.
        observers.removeAll { it === observer }
    }

    fun <U : Any> map(dispatchQueue: DispatchQueue, mapper: (T) -> U) =
        Observable<U>(dispatchQueue) { fire, end ->
            this@Observable.subscribe { fire(mapper(it)) }
            // Each derived stream ends when this source's `last` completes, not when its own
            // observers finish.
            last.map { end() }
        }

    fun <U : Any> flatMap(dispatchQueue: DispatchQueue, mapper: (T) -> Observable<out U>) =
        Observable<U>(dispatchQueue) { fire, end ->
            val previous = AtomicReference<Observable<out U>?>(null)
            // Switches sources: observers are compared by reference, so passing the same `fire`
            // detaches it from the previous inner Observable before it is attached to the next.
            subscribe { value ->
                previous.get()?.unsubscribe(fire)
                val next = mapper(value)
                next.subscribe(fire)
                previous.set(next)
            }
            last.map { end() }
        }

    fun <U : Any> mapNotNull(dispatchQueue: DispatchQueue, mapper: (T) -> U?) =
        Observable<U>(dispatchQueue) { fire, end ->
            subscribe { value -> mapper(value)?.let(fire) }
            last.map { end() }
        }

    fun peek(dispatchQueue: DispatchQueue, fn: (T) -> Unit): Observable<T> =
        Observable(dispatchQueue) { fire, end ->
            subscribe { value -> fn(value); fire(value) }
            last.map { end() }
        }

    fun filter(dispatchQueue: DispatchQueue, fn: (T) -> Boolean): Observable<T> =
        Observable(dispatchQueue) { fire, end ->
            subscribe { value -> if (fn(value)) fire(value) }
            last.map { end() }
        }

    fun on(queue: DispatchQueue): Observable<T> =
        Observable(queue) { fire, end ->
            subscribe(queue.getCallbackOnThisQueue(fire))
            last.whenDone(queue) { end() }
        }

    fun <U : Any> zipSecond(dispatchQueue: DispatchQueue, withValue: U): Observable<Pair<T, U>> =
        Observable(dispatchQueue) { fire, end ->
            subscribe { value -> fire(value to withValue) }
            last.map { end() }
        }

    fun <U : Any> zipFirst(dispatchQueue: DispatchQueue, withValue: U): Observable<Pair<U, T>> =
        Observable(dispatchQueue) { fire, end ->
            subscribe { value -> fire(withValue to value) }
            last.map { end() }
        }

    fun <U : Any> zipMap(dispatchQueue: DispatchQueue, mapper: (T) -> U): Observable<Pair<T, U>> =
        Observable(dispatchQueue) { fire, end ->
            subscribe { value -> fire(value to mapper(value)) }
            last.map { end() }
        }

    /**
     * Each read creates a new Future and a new subscription; if a value is already stored, the
     * replay on subscribe fulfills it at once.
     */
    val first
        get() = Future(dispatchQueue) { fulfill ->
            val delivered = AtomicInt(0)
            // Only the first delivered value fulfills the future
            subscribe { value -> if (delivered.addAndGet(1) == 1) fulfill(value) }
        }

    companion object {
        private val idGenerator = AtomicInt(0)

        fun <T: Any> any(dispatchQueue: DispatchQueue, vararg observables: Observable<out T>): Observable<T> {
            return Observable(dispatchQueue) { fire, end ->
                observables.forEach { it.subscribe(fire) }
                with(FutureClientOnDispatchQueue(dispatchQueue)) {
                    Future.all(observables.map { it.last }).whenDone { end() }
                }
            }
        }

        fun <T: Any> all(dispatchQueue: DispatchQueue, observables: Iterable<Observable<out T>>): Observable<List<T>> {
            return Observable(dispatchQueue) { fire, end ->
                val obs = observables.toList()
                if (obs.isEmpty()) {
                    // With no inputs, a single empty list is fired and the stream then ends.
                    fire(listOf())
                    end()
                } else {
                    val remaining = AtomicInt(obs.size)
                    with(FutureClientOnDispatchQueue(dispatchQueue)) {
                        for (observable in obs) {
                            observable.first.map { remaining.addAndGet(-1) }
                            // Emit the combined list only once every observable has produced a value
                            observable.subscribe {
                                // Once the counter reaches zero, each later emission from any
                                // source fires a fresh snapshot of all current values: with
                                // sources A and B, after both have produced a value, B emitting b2
                                // fires [a1, b2].
                                if (remaining.get() <= 0) {
                                    val all = obs.map { it.value!! }
                                    fire(all)
                                }
                            }
                        }

                        Future.all(obs.map { it.last }).map { end() }
                    }
                }
            }
        }
    }
}
