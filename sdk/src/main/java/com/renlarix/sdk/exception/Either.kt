/*
 * A two-case result type used in place of throwing: gracefullyHandleException wraps a call's
 * outcome, and withErrorFallback turns it back into a plain value.
 */
package com.renlarix.sdk.exception

/**
 * A result that is either an error or a value.
 */
sealed class Either<out E, out V>

class ErrorResult<out E>(val value: E) : Either<E, Nothing>()

class SuccessResult<out V>(val value: V) : Either<Nothing, V>()

abstract class BaseError

/** Runs block; what it throws becomes an ErrorResult. */
inline fun <T> gracefullyHandleException(block: () -> T): Either<Throwable, T> =
    try {
        SuccessResult(block())
    } catch (e: Throwable) {
        // Every Throwable is caught, Errors included, so nothing thrown by block escapes.
        ErrorResult(e)
    }

/** The value, or fallback's answer for the error. */
inline fun <E, T> Either<E, T>.withErrorFallback(fallback: (E) -> T): T =
    when (this) {
        is SuccessResult -> value
        is ErrorResult -> fallback(value)
    }
