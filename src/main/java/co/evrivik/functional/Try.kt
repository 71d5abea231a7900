/*
 * flatMap is the core step: map and flatZipMap go through it, and catch, invoke and catching share
 * one try/catch. All of them catch only Exception, so a thrown Error or other Throwable still
 * escapes.
 */
package co.evrivik.functional

/**
 * The result of a computation: its value, or the exception that stopped it. map and flatMap pass
 * an error on unchanged, and turn an exception thrown by their function into an error.
 */
sealed class Try<out T> {
    data class Value<out T>(val value: T) : Try<T>()
    data class Error(val error: Exception) : Try<Nothing>()

    /**
     * A Value holding null also yields null, so a null here doesn't mean Error.
     */
    val optional: T? get() = (this as? Value)?.value

    fun getOrThrow(): T = when (this) {
        is Value -> value
        is Error -> throw error
    }

    fun <U> map(fn: (T) -> U): Try<U> = flatMap { Value(fn(it)) }

    fun <U> flatMap(fn: (T) -> Try<U>): Try<U> = when (this) {
        is Value -> try { fn(value) } catch (e: Exception) { Error(e) }
        is Error -> this
    }

    /** This value paired with what fn makes of it, or the first error. */
    fun <U> flatZipMap(fn: (T) -> Try<U>): Try<Tuple2<T, U>> = flatMap { t -> fn(t).map { tuple(t, it) } }

    companion object {
        fun <T> success(value: T): Try<T> = Value(value)

        fun error(message: String): Try<Nothing> = Error(Exception(message))

        /** The values in order, or the first error. */
        fun <T> all(tries: List<Try<T>>): Try<List<T>> {
            val values = ArrayList<T>(tries.size)
            // Stops at the first Error and returns it as is; Error is a Try<Nothing>, so it fits
            // Try<List<T>>. Example: Value 1, Error e, Value 3 gives Error e.
            for (t in tries) when (t) {
                is Value -> values.add(t.value)
                is Error -> return t
            }
            return Value(values)
        }

        fun <T> catch(fn: () -> T): Try<T> = try { Value(fn()) } catch (e: Exception) { Error(e) }

        operator fun <T> invoke(fn: () -> T): Try<T> = catch(fn)

        infix fun <T> catching(fn: () -> T): Try<T> = catch(fn)
    }
}

/** This value, or what fn makes of the error. */
fun <T> Try<T>.or(fn: (Try.Error) -> Try<T>): Try<T> = when (this) {
    is Try.Value -> this
    is Try.Error -> fn(this)
}

/**
 * Picks one of four handlers by which of the pair's two tries hold values, passing each Value's
 * content and each Error object itself.
 */
fun <A, B, R> Tuple2<Try<A>, Try<B>>.matchCombinations(
    both: (A, B) -> R,
    firstOnly: (A, Try.Error) -> R,
    secondOnly: (Try.Error, B) -> R,
    neither: (Try.Error, Try.Error) -> R
): R = when (val a = _0) {
    is Try.Value -> when (val b = _1) {
        is Try.Value -> both(a.value, b.value)
        is Try.Error -> firstOnly(a.value, b)
    }
    is Try.Error -> when (val b = _1) {
        is Try.Value -> secondOnly(a, b.value)
        is Try.Error -> neither(a, b)
    }
}
