package com.renlarix.sdk.mraid

import android.webkit.WebView
import kotlin.jvm.internal.Ref

internal class AdmLoadRunnable(
    private val fullTag: Ref.ObjectRef<String?>,
    private val callback: AdmResultCallback,
    private val result: Any?
) : Runnable {
    override fun run() {
        val view: WebView? = callback.renderer.webView
        val html = fullTag.element ?: return
        // Does nothing if the renderer has no WebView yet; the markup is read from fullTag when
        // this runs, not when posted.
        view?.loadDataWithBaseURL(
            "https://sdk-webview.example",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }
}
