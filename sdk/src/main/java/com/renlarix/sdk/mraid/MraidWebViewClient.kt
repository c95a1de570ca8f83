/*
 * Routes a WebView's navigation, resource loading, page-finished and render-process callbacks into
 * MraidAdRenderer. Navigation decisions go to renderer.shouldOverrideUrl. The request-based
 * overload first requires a non-redirect user gesture, unless the observable config allows
 * clickthrough without a tap. Resource requests first try the renderer's fetch bridge and then
 * WebViewUtils, which reports critical asset failures back to the renderer. Each callback wraps
 * its work in a catch that logs through StabilityHelper and returns a fixed fallback instead of
 * propagating.
 */
package com.renlarix.sdk.mraid

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.ad.rendering.splashad.SplashAdController
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.internal.RtbLossReason
import com.renlarix.sdk.logging.HttpRequestTracker
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.logInfo
import com.renlarix.sdk.utils.WebViewUtils

/**
 * This class is used by MraidAdRenderer to handle javascript API calls from MRAID JS
 * and other WebView events such as, loading page finished etc.
 */
internal class MraidWebViewClient(
    private val hostWebView: WebView,
    private val renderer: MraidAdRenderer
) : WebViewClient() {
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun shouldOverrideUrlLoading(webView: WebView?, urlString: String?): Boolean {
        // The renderer makes the decision, and a true result means WebView does not load the URL
        // itself.
        return try {
            renderer.shouldOverrideUrl(urlString)
        } catch (t: Throwable) {
            StabilityHelper.logException("[Automatically caught]", t)
            // On failure the navigation is blocked rather than handed back to WebView.
            true
        }
    }

    @TargetApi(24)
    override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest): Boolean {
        return try {
            // Redirects are excluded even when a gesture started the chain. For example, a gesture
            // with a redirect gives false.
            val isKnownUserTap = request.hasGesture() && !request.isRedirect
            val config = renderer.observableConfig
            // A missing config or an unset key counts as false, so the tap requirement holds by
            // default.
            val allowClickthroughWithoutTap = config?.getBooleanValue(
                ObservableConfigKey.ALLOW_CLICKTHROUGH_WITHOUT_TAP,
                false
            ) ?: false
            return if (isKnownUserTap || allowClickthroughWithoutTap) {
                renderer.shouldOverrideUrl(request.url.toString())
            } else {
                // Untapped navigation is swallowed: returning true stops WebView from loading it,
                // and the renderer never sees the URL.
                true
            }
        } catch (t: Throwable) {
            StabilityHelper.logException("[Automatically caught]", t)
            true
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onPageFinished(webView: WebView?, url: String?) {
        try {
            // A blank page must not signal to the renderer that the ad markup has finished
            // loading.
            if (url == "about:blank") {
                return
            }

            // The renderer hears that the markup loaded before a splash controller, if present, is
            // notified.
            renderer.onAdmLoaded()
            logDebug(
                "onPageFinished | init mraid.js",
                "MRAID"
            )
            (renderer.extendedController as? SplashAdController)?.onWebViewPageFinished()
            super.onPageFinished(webView, url)
        } catch (t: Throwable) {
            StabilityHelper.logException("[Automatically caught]", t)
        }
    }

    /**
     * Bridge calls made through fetch are answered by the renderer; every other request
     * is handed to WebViewUtils.
     */
    @SuppressWarnings("deprecation")
    override fun shouldInterceptRequest(webView: WebView?, url: String?): WebResourceResponse? {
        return try {
            val uri = Uri.parse(url)
            val fetchResourceResponse = renderer.handleBridgeCallFromFetch(uri)
            // A non-null bridge response wins. Otherwise whatever WebViewUtils returns goes to
            // WebView, which loads the resource normally when that is null.
            fetchResourceResponse ?: WebViewUtils.shouldInterceptRequest(
                hostWebView.context,
                uri,
                renderer::handleCriticalAssetFailure)
        } catch (t: Throwable) {
            StabilityHelper.logException(this, t)
            // The base class returns null, so on failure WebView fetches the URL itself.
            super.shouldInterceptRequest(webView, url)
        }
    }

    /**
     * Same as above for the request-based callback; a null request gets no response.
     */
    @SuppressLint("ObsoleteSdkInt")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return try {
            if (request != null) {
                val fetchResourceResponse = renderer.handleBridgeCallFromFetch(request.url)
                fetchResourceResponse ?: WebViewUtils.shouldInterceptRequest(
                    hostWebView.context,
                    request.url,
                    renderer::handleCriticalAssetFailure)
            } else null
        } catch (t: Throwable) {
            StabilityHelper.logException(this, t)
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun onLoadResource(view: WebView?, url: String) {
        try {
            // Every resource load is recorded by the HTTP tracker before the default handling
            // runs.
            HttpRequestTracker.logHttpRequest(url)
            super.onLoadResource(view, url)
        } catch (t: Throwable) {
            StabilityHelper.logException("[Automatically caught]", t)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        return try {
            // Only a crash of the renderer's own WebView ends the ad with INTERNAL_ERROR. Other
            // views are just acknowledged.
            if (view == renderer.webView) {
                logInfo(
                    "WebView Render Process has gone.",
                    "Mraid Ad Renderer"
                )
                renderer.onAdRuntimeError(RtbLossReason.INTERNAL_ERROR)
            }
            // Returning true tells the system the crash was handled, so the app process is not
            // killed. This holds for any view.
            true
        } catch (t: Throwable) {
            StabilityHelper.logException("[Automatically caught]", t)
            // Even when handling fails, the crash is still reported as handled.
            true
        }
    }
}
