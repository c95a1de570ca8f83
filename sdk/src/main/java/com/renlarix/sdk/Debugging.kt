/*
 * Gives any object debug, error and info logging to Android's log, tagged with its class's simple
 * name unless a tag is passed.
 */
package com.renlarix.sdk

import android.util.Log

fun Any.logDebug(msg: String, tag: String? = null) {
    // A given tag wins; the fixed fallback is used only if the simple name is null.
    Log.d(tag ?: this::class.java.simpleName ?: "MFSDK", msg)
}

fun Any.logError(msg: String, tag: String? = null) {
    Log.e(tag ?: this::class.java.simpleName ?: "MFSDK", msg)
}

fun Any.logInfo(msg: String, tag: String? = null) {
    Log.i(tag ?: this::class.java.simpleName ?: "MFSDK", msg)
}
