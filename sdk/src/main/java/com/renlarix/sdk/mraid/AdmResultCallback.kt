package com.renlarix.sdk.mraid

import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.assetsmanager.ResultCallback

internal class AdmResultCallback(
    private val webViewInitCall: String,
    private val environmentSetup: String,
    val renderer: MraidAdRenderer,
    private val admTag: String
) :
    ResultCallback {
    /**
     * Any failure here is logged, and in that case nothing is loaded.
     */
    override fun onResult(result: Any?) {
        try {
            // Fill the loaded template with the ad markup and MRAID setup, or use the raw markup without one
            var fullTag: String? =
                if (result != null) {
                    // Each placeholder is replaced at every occurrence; a marker missing from the
                    // template is just skipped.
                    result.toString()
                        .replace("{ADM_CONTENT}", admTag + webViewInitCall)
                        .replace("{MRAID_ENV_CONFIG}", environmentSetup)
                        .replace("{MRAID_BRIDGE_INIT}", "<script>mraid.bridge.init(MRAID_ENV);</script>")
                } else {
                    admTag + webViewInitCall
                }

            // OMID script goes into the final markup; if the bridge gives null, the markup is kept
            // unchanged.
            if (renderer.hasOmidBridge()) {
                fullTag = renderer.omidBridge?.injectOmidScriptContentIntoAdm(fullTag) ?: fullTag
            }

            renderer.handler.post(
                AdmLoadRunnable(
                    fullTag,
                    this
                )
            )
        } catch (throwable: Throwable) {
            StabilityHelper.logException("[Automatically caught]", throwable)
        }
    }
}
