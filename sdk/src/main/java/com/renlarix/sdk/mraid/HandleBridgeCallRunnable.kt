/*
 * Runnable for one MRAID bridge call: it hands the URI to the renderer and logs anything thrown.
 */
package com.renlarix.sdk.mraid

import android.net.Uri
import com.renlarix.sdk.StabilityHelper

internal class HandleBridgeCallRunnable(
    private val renderer: MraidAdRenderer,
    private val mraidUri: Uri
) : Runnable {
    override fun run() {
        try {
            renderer.handleBridgeCall(mraidUri)
        } catch (throwable: Throwable) {
            StabilityHelper.logException("[Automatically caught]", throwable)
        }
    }
}
