package com.renlarix.sdk.mraid

import com.renlarix.sdk.concurrency.safelyRunOnBgThread
import com.renlarix.sdk.logging.HttpRequestTracker
import com.renlarix.sdk.network.client.requestHttpGet
import com.renlarix.sdk.rx.flowSingle

object AdClickTracker {
    /**
     * Sends the click tracking urls associated with the ad on the background thread
     * @param urls The list of click tracking urls
     */
    @JvmStatic
    fun sendEvents(urls: List<String>) {
        // All URLs are requested in list order within one background task; an empty list sends
        // nothing.
        safelyRunOnBgThread {
            urls.forEach(::sendUrlRequest)
        }
    }

    private fun sendUrlRequest(url: String) {
        // Every URL is logged before its request is issued.
        HttpRequestTracker.logHttpRequest(url)
        // Fire-and-forget: the result of the request is ignored
        flowSingle(url).requestHttpGet(6000L, null, false).collect { }
    }
}
