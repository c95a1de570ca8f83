/*
 * Destroys a WebView one second after release is scheduled, on the SDK handler; nothing cancels
 * this, so the WebView must not be reused in the meantime.
 */
package com.renlarix.sdk.omid

import android.webkit.WebView
import com.renlarix.sdk.Utils

/**
 * Keeps a measured WebView alive for a second after its OMID session ends, so the last events
 * reach measurement, then destroys it.
 */
object OmidWebViewReleaser {
    private const val RELEASE_DELAY_MILLIS = 1000L

    @JvmStatic
    fun scheduleWebViewRelease(webView: WebView) {
        Utils.getHandler().postDelayed({ webView.destroy() }, RELEASE_DELAY_MILLIS)
    }
}
