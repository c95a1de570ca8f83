/*
 * Dispatches lambdas either to the main-thread handler or to a shared cached thread pool, logging
 * failures through StabilityHelper instead of throwing. The handler and the pool are each created
 * lazily on first use.
 */
package com.renlarix.sdk.concurrency

import android.os.Handler
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils
import java.util.concurrent.Executors

val globalHandler: Handler by lazy {
    Utils.getHandler()
}

private val bgExecutor by lazy { Executors.newCachedThreadPool() }

fun runOnMainThread(call: () -> Unit) {
    try {
        // Only a failure to post is caught here; an exception thrown later by call runs outside
        // this try and is not logged.
        globalHandler.post {
            call()
        }
    } catch (e: Throwable) {
        StabilityHelper.logException("runOnMainThread", e)
    }
}

/**
 * Runs on a background thread; exceptions thrown by runnable are logged, never thrown.
 */
fun safelyRunOnBgThread(runnable: () -> Unit) {
    try {
        bgExecutor.execute {
            try {
                runnable()
            } catch (e: Throwable) {
                StabilityHelper.logException("safelyRunOnBgThread", e)
            }
        }
    } catch (e: Throwable) {
        StabilityHelper.logException("safelyRunOnBgThread", e)
    }
}
