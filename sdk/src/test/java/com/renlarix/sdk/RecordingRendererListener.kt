/*
 * Records every AdRendererListener callback in call order as a short string such as preload:true
 * or closed, so a test can compare the whole sequence with one list. The copy-on-write list can be
 * read while callbacks from other threads append to it.
 */
package com.renlarix.sdk

import com.renlarix.sdk.internal.RtbLossReason
import com.renlarix.sdk.rtb.ApiFramework

/** Test helper: writes down every renderer callback as a short line. */
class RecordingRendererListener : AdRendererListener {
    val events = java.util.concurrent.CopyOnWriteArrayList<String>()

    override fun onPreloadStatusChange(isReady: Boolean) { events.add("preload:$isReady") }
    override fun onFullscreenChanged(fullScreen: Boolean) { events.add("fullscreen:$fullScreen") }
    override fun onAdClicked(url: String) { events.add("clicked:$url") }
    override fun onAdClosed() { events.add("closed") }
    override fun onAdRuntimeError(rtbLossReason: RtbLossReason) { events.add("runtimeError:$rtbLossReason") }
    override fun onRendererError(message: String) { events.add("rendererError:$message") }
    override fun onCreativeApiFrameworkChanged(apiFramework: ApiFramework) { events.add("apiFramework:$apiFramework") }
}
