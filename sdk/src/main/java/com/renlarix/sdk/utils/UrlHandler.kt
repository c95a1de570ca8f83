package com.renlarix.sdk.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens click-through URLs outside the ad.
 */
object UrlHandler {
    @JvmStatic
    fun openBrowser(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
