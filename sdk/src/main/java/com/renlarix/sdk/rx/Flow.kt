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
        try {
            flowCollector.block()
        } catch (e: Throwable) {
            collector(ErrorResult(e))
        }
    }
}

fun <T> flowSingle(value: T): Flow<T> = flow { emit(SuccessResult(value)) }
