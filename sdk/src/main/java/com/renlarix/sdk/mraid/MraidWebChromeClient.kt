/*
 * Gives WebView video elements a poster bitmap, and logs any failure instead of throwing it to the
 * caller.
 */
package com.renlarix.sdk.mraid

import android.graphics.Bitmap
import android.webkit.WebChromeClient

import com.renlarix.sdk.StabilityHelper

internal class MraidWebChromeClient : WebChromeClient() {
    override fun getDefaultVideoPoster(): Bitmap? {
        return try {
            // A 1x1 ARGB_8888 bitmap stands in when the platform supplies no poster.
            super.getDefaultVideoPoster() ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } catch (t: Throwable) {
            StabilityHelper.logException("[Automatically caught]", t)
            null
        }
    }
}
