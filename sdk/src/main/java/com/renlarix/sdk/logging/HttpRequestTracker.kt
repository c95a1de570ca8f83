/*
 * Writes each URL passed in to the Android debug log under the tag HttpRequestTracker.
 */
package com.renlarix.sdk.logging

import android.util.Log

/**
 * Logs every HTTP request the ads make.
 */
object HttpRequestTracker {
    @JvmStatic
    fun logHttpRequest(url: String) {
        Log.d("HttpRequestTracker", url)
    }
}
