package com.renlarix.sdk.vpaid

import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.json.JSONObject

/**
 * The bridge to whatever renders the creative. Commands go down through this
 * interface; the renderer reports back through [Events].
 */
interface VpaidChannel {

    /** The renderer's view, or null when there is none. */
    val view: WebView?

    /** Loads the creative into the renderer. */
    fun load()

    /** Runs [script] in the creative page. */
    fun callJs(script: String)

    /** Invokes the VPAID method [name] with [args]. */
    fun command(name: String, vararg args: Any)

    /** Reads the numeric VPAID [property] and hands the value to [callback]. */
    fun read(property: String, callback: (Double?) -> Unit)

    /** Whether a user tap reached the renderer recently. */
    fun wasTappedRecently(): Boolean

    /** Stops the ad. */
    fun finish()

    /** Releases the renderer. */
    fun release()

    /** Creative/renderer events delivered to the channel's owner. */
    interface Events {
        /** Called when the renderer view has been created. */
        fun onViewCreated(view: WebView)

        /** The creative failed to load; [detail] describes why. */
        fun onLoadFailed(detail: String)

        /** A VPAID event message arrived from the creative; [payload] is the parsed message. */
        fun onMessage(event: String, payload: JSONObject)

        /** The visibility of [changedView] changed while [view] is shown. */
        fun onVisibilityChanged(view: WebView, changedView: View)

        /** The renderer was resized, in dp. */
        fun onResized(widthDp: Int, heightDp: Int)

        /** The creative requested navigation to [url]. */
        fun onNavigation(url: String)

        /** The renderer is gone. */
        fun onGone()
    }
}

/** Whether [url] uses an http(s) scheme. */
fun isHttpUrl(url: String): Boolean {
    // A relative or scheme-less URL has no scheme and counts as not http. Lowercasing lets "HTTPS"
    // pass.
    val scheme = Uri.parse(url).scheme?.lowercase() ?: return false
    return scheme == "http" || scheme == "https"
}
