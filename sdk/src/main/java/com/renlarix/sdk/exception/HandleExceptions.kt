/*
 * Wrapper that keeps any throwable from a block away from the caller, logging it by default.
 */
package com.renlarix.sdk.exception

import com.renlarix.sdk.StabilityHelper

/**
 * Runs block; an exception it throws is logged (or ignored) and goes no further.
 */
inline fun handleExceptions(
    strategy: ExceptionHandlingStrategy = ExceptionHandlingStrategy.LogAndIgnore,
    block: () -> Unit,
) {
    try {
        block()
    } catch (t: Throwable) {
        when (strategy) {
            // Logged under a fixed label, since no owner object is available here.
            ExceptionHandlingStrategy.LogAndIgnore -> StabilityHelper.logException("[Automatically caught]", t)
            ExceptionHandlingStrategy.Ignore -> Unit
        }
    }
}
