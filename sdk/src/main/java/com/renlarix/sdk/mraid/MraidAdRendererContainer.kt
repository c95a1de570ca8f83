/*
 * Measures the on-screen share of an MRAID ad's container from its global visible rectangle and
 * passes the result to the renderer that owns it.
 */
package com.renlarix.sdk.mraid

import android.content.Context
import android.graphics.Rect
import com.renlarix.sdk.AdRendererContainer

class MraidAdRendererContainer(context: Context, private val renderer: MraidAdRenderer) : AdRendererContainer(context) {
    /**
     * The percentage (0 to 100) of the ad that is on screen; the ad's page is told it and its
     * position.
     */
    fun checkPosition(): Double {
        val visibleRect = Rect()
        // The size is widened to Double before multiplying, and a zero or negative area skips the
        // division and reports 0. Example: a 320 by 50 container with 320 by 25 visible gives 100
        // * 8000 / 16000 = 50.0.
        val area = width.toDouble() * height
        val exposure = if (area > 0 && getGlobalVisibleRect(visibleRect)) {
            100.0 * visibleRect.width() * visibleRect.height() / area
        } else {
            0.0
        }
        renderer.onExposureChanged(exposure)
        return exposure
    }
}
