/*
 * A small cold-stream toolkit whose elements are Either values, so failures travel as ErrorResult
 * instead of as exceptions. flow wraps a producer block, and each collect runs that block again,
 * passing every emit straight to the collector. The operators build a new flow that collects its
 * upstream inside its own producer. A whole chain therefore runs only when the outermost flow is
 * collected, and it runs synchronously on that caller's thread.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

/**
 * A cold stream: collect runs the producer on the caller's thread, once per collector. A failure of
 * the producer reaches the collector as an ErrorResult.
 */
interface Flow<out T> {
    fun collect(collector: (Either<Throwable, T>) -> Unit)
}

interface FlowCollector<in T> {
    fun emit(value: Either<Throwable, T>)
}

fun <T> flow(block: FlowCollector<T>.() -> Unit): Flow<T> = object : Flow<T> {
    override fun collect(collector: (Either<Throwable, T>) -> Unit) {
        val flowCollector = object : FlowCollector<T> {
            override fun emit(value: Either<Throwable, T>) = collector(value)
        }
        // If the block throws after some emits, the collector has already received those values
        // and then gets one final ErrorResult; nothing after the throw runs.
        try {
            flowCollector.block()
        } catch (e: Throwable) {
            collector(ErrorResult(e))
        }
    }
}

fun <T> flowSingle(value: T): Flow<T> = flow { emit(SuccessResult(value)) }

/** Hands every element of the flow to block, which emits what the new flow carries. */
fun <T, R> Flow<T>.transform(block: FlowCollector<R>.(Either<Throwable, T>) -> Unit): Flow<R> {
    val upstream = this
    // The block may emit zero, one or many values per upstream element, and anything it throws is
    // caught by the new flow's producer and becomes its ErrorResult.
    return flow { upstream.collect { block(it) } }
}

/** Hands the flow's failures to block; its values pass unchanged. */
fun <T> Flow<T>.catch(block: FlowCollector<T>.(Throwable) -> Unit): Flow<T> =
    transform { value ->
        when (value) {
            is ErrorResult -> block(value.value)
            is SuccessResult -> emit(value)
        }
    }

/** Maps the success inside each successful element with block, which may fail it. */
fun <E, V, R> Flow<Either<E, V>>.mapEitherSuccessResult(block: (V) -> Either<E, R>): Flow<Either<E, R>> =
    transform { value ->
        when (value) {
            is ErrorResult -> emit(value)
            is SuccessResult -> emit(
                SuccessResult(
                    when (val inner = value.value) {
                        is ErrorResult -> inner
                        is SuccessResult -> block(inner.value)
                    }
                )
            )
        }
    }
