package com.renlarix.sdk.concurrency

import android.os.Handler
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils

val globalHandler: Handler by lazy {
    Utils.getHandler()
}

/**
 * Catches only failures to post; exceptions thrown by call run later, uncaught here.
 */
fun runOnMainThread(call: () -> Unit) {
    try {
        globalHandler.post {
            call()
        }
    } catch (e: Throwable) {
        StabilityHelper.logException("runOnMainThread", e)
    }
}
