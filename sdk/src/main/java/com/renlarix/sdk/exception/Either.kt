package com.renlarix.sdk.exception

/**
 * A result that is either an error or a value.
 */
sealed class Either<out E, out V>

class ErrorResult<out E>(val value: E) : Either<E, Nothing>()

class SuccessResult<out V>(val value: V) : Either<Nothing, V>()

abstract class BaseError
