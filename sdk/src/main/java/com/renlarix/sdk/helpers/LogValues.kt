package com.renlarix.sdk.helpers

/**
 * A value fit for one log line: control characters become spaces and the length is capped.
 */
fun String.sanitizeLogValue(maxLength: Int): String =
    map { if (it.isISOControl()) ' ' else it }.joinToString("").take(maxLength)
