/*
 * Decides for each WebView request whether to answer it from the SDK's local assets. Only requests
 * whose host matches the host of BASE_URL and whose path starts with the asset prefix are handled.
 * Every other request returns null, which lets the WebView load it normally.
 */
package com.renlarix.sdk.utils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import com.renlarix.sdk.assetsmanager.RenlaRixAssetManager

/**
 * Serves the SDK's own scripts to its WebViews. They are asked for under the WebViews' base URL,
 * https://sdk-webview.example/renlarix/<name>; every other request is left to the WebView.
 */
object WebViewUtils {
    const val BASE_URL = "https://sdk-webview.example"
    private const val ASSET_PATH_PREFIX = "/renlarix/"

    /** Assets the ads cannot work without. */
    private val criticalAssets = setOf("renlarix/mraid.js")

    @JvmStatic
    fun shouldInterceptRequest(
        context: Context,
        uri: Uri,
        onCriticalAssetFailure: (String) -> Unit,
    ): WebResourceResponse? {
        val path = uri.path
        if (uri.host != Uri.parse(BASE_URL).host || path == null || !path.startsWith(ASSET_PATH_PREFIX)) {
            return null
        }
        // The asset name keeps the folder prefix, so the path /renlarix/mraid.js gives
        // renlarix/mraid.js, the form that criticalAssets lists.
        val name = path.removePrefix("/")
        val content = RenlaRixAssetManager.getSpecificAssetContentSync(name, context)
        if (content == null) {
            if (name in criticalAssets) {
                onCriticalAssetFailure(name)
            }
            // A missing asset gets an empty 404 instead of null, so the WebView does not load it
            // itself.
            return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, "".byteInputStream())
        }
        // Any asset not ending in .js is served as HTML.
        val mimeType = if (name.endsWith(".js")) "application/javascript" else "text/html"
        return WebResourceResponse(mimeType, "UTF-8", content.byteInputStream())
    }
}
