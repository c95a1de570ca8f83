@file:JvmName("VpaidChannelKt")

package com.renlarix.sdk.vpaid

import android.net.Uri

/** Whether [url] uses an http(s) scheme. */
fun isHttpUrl(url: String): Boolean {
    // A relative or scheme-less URL has no scheme and counts as not http. Lowercasing lets "HTTPS"
    // pass.
    val scheme = Uri.parse(url).scheme?.lowercase() ?: return false
    return scheme == "http" || scheme == "https"
}
