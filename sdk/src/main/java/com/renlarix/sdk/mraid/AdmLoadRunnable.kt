/*
 * Loads the finished ad markup into the renderer's WebView as UTF-8 HTML under a fixed base URL,
 * and skips the load when the markup is null.
 */
package com.renlarix.sdk.mraid

import android.webkit.WebView

internal class AdmLoadRunnable(
    private val fullTag: String?,
    private val callback: AdmResultCallback
) : Runnable {
    override fun run() {
        val view: WebView? = callback.renderer.webView
        // Null markup ends the run before any load is tried.
        val html = fullTag ?: return
        // Does nothing if the renderer has no WebView yet.
        view?.loadDataWithBaseURL(
            "https://sdk-webview.example",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }
}
