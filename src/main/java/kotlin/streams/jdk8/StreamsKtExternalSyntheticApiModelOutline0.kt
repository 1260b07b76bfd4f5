/*
 * Thin top-level helpers that each forward one call to a JDK type, such as wrapping an IOException
 * or building a CompletableFuture or Stream; they share no state and need no call order.
 */
package kotlin.streams.jdk8

import java.io.IOException
import java.io.UncheckedIOException
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import java.util.stream.Stream

fun /* synthetic */ toUncheckedIOException(e: IOException): UncheckedIOException {
    return UncheckedIOException(e)
}

fun /* synthetic */ supply(supplier: Supplier<*>): Any? {
    return supplier.get()
}

/**
 * ClassValue computes the value for c on first request and caches it, so later calls with the same
 * class return the stored result.
 */
fun /* synthetic */ getCachedValue(classValue: ClassValue<*>, c: Class<*>): Any? {
    return classValue.get(c)
}

fun /* synthetic */ newCompletableFuture(): CompletableFuture<*> {
    return CompletableFuture<Any>()
}

/**
 * The spread operator passes each array element as a separate vararg, so an empty array yields an
 * empty stream.
 */
fun /* synthetic */ streamOf(os: Array<Any>): Stream<Any> {
    return Stream.of(*os)
}

fun /* synthetic */ doNothing() {
}
