/*
 * Measures the web view's on-screen position and size, converts them from pixels to dp through the
 * renderer, and reports them to the renderer and the page's MRAID bridge. Each run stores the
 * current position, then sends either the default position or a size-change notification, and last
 * sends the max size.
 */
package com.renlarix.sdk.mraid

import android.graphics.Rect
import android.webkit.WebView
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.exception.ExceptionHandlingStrategy

internal class MaxSizeAndPositionRunnable(
    private val webView: WebView,
    private val renderer: MraidAdRenderer,
    private val setDefaultPosition: Boolean
) : Runnable {
    override fun run() {
        val strategy = ExceptionHandlingStrategy.LogAndIgnore
        @Suppress("TooGenericExceptionCaught")
        try {
            // getLocationOnScreen fills index 0 with x and index 1 with y in pixels, so the
            // destructured pair maps to x and y in dp.
            val currentLocationArray = IntArray(2)
            webView.getLocationOnScreen(currentLocationArray)
            val (x, y) = currentLocationArray.map {
                renderer.convertPxToDp(it)
            }
            val width = renderer.convertPxToDp(webView.width)
            val height = renderer.convertPxToDp(webView.height)

            renderer.setCurrentPosition(width, height, x, y)

            // Both branches use the same dp values; when the flag is set, no size-change event is
            // sent.
            if (setDefaultPosition) {
                webView.evaluateJavascript(
                    "mraid.bridge.setDefaultPosition(" +
                        "{\"x\": $x, \"y\": $y, \"width\": $width, \"height\": $height});",
                    null
                )
            } else {
                renderer.bridge_NotifySizeChangeEvent(width, height)
            }

            // Max size is the visible window frame, falling back to the full screen size
            val activity = renderer.renderingActivity
            // If the activity, window or decor view is null, the renderer's screen size is used
            // without conversion here.
            val (maxWidth, maxHeight) = activity?.window?.decorView?.let { contentView ->
                val contentRect = Rect()
                contentView.getWindowVisibleDisplayFrame(contentRect)
                Pair(
                    renderer.convertPxToDp(contentRect.width()),
                    renderer.convertPxToDp(contentRect.height())
                )
            } ?: Pair(renderer.screenWidth, renderer.screenHeight)

            webView.evaluateJavascript(
                "mraid.bridge.setMaxSize({\"width\": $maxWidth, \"height\": $maxHeight});",
                null
            )
        } catch (th: Throwable) {
            when (strategy) {
                ExceptionHandlingStrategy.LogAndIgnore ->
                    StabilityHelper.logException("[Automatically caught]", th)
                ExceptionHandlingStrategy.Ignore -> Unit
            }
        }
    }
}
