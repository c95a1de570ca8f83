/*
 * A Robolectric shadow for WebView that records, in call order, every script passed to
 * evaluateJavascript and every WebView that loads a page through loadDataWithBaseURL, then lets
 * ShadowWebView handle the call as usual.
 */
package com.renlarix.sdk.mraid

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Test helper: keeps every script evaluated in a WebView, not only the last, and the WebViews that
 * loaded a page, newest last.
 */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    /**
     * Kept per shadow instance, so each WebView has its own list.
     */
    val scripts = ArrayList<String>()

    @RealObject
    private lateinit var webView: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        loadedWebViews.add(webView)
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    companion object {
        /**
         * Shared by every shadow and never cleared here, so entries from earlier tests remain
         * unless a caller clears the list.
         */
        val loadedWebViews = java.util.concurrent.CopyOnWriteArrayList<WebView>()
    }
}
