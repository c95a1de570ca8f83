/*
 * Chooses whether handleExceptions logs a caught throwable or drops it silently.
 */
package com.renlarix.sdk.exception

enum class ExceptionHandlingStrategy {
    LogAndIgnore,
    Ignore
}
