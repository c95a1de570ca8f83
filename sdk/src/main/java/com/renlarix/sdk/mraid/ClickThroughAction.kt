/*
 * Deferred click action: invoking it reports the already processed URL to the renderer's listener
 * as an ad click.
 */
package com.renlarix.sdk.mraid

import android.content.Context

internal class ClickThroughAction(
    val processedUrl: String,
    private val renderer: MraidAdRenderer,
    val context: Context,
    val url: String
) : () -> Unit {
    override fun invoke() {
        renderer.listener.onAdClicked(processedUrl)
    }
}
