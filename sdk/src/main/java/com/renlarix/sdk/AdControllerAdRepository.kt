/*
 * Starts an ad load for an AdController's placement and turns AdService's result callbacks into
 * repository responses. loadAd first looks the placement up in RenlaRix. If it is missing, the
 * request is queued and replayed later. Otherwise the controller's test mode is locked, a
 * load-start lifecycle event carrying the protocol is raised, and AdService.loadAd is called. RTB
 * results reach the response callback as MfxRtbAdRepositoryResponse and HTTP results as
 * MfxHttpAdRepositoryResponse, while failures end in the error callback with code 2.
 */
package com.renlarix.sdk

import android.content.Context
import com.renlarix.sdk.internal.Callback
import com.renlarix.sdk.internal.RtbPlacement
import com.renlarix.sdk.internal.RtbResponse
import com.renlarix.sdk.internal.repository.AdLoadingConfig
import com.renlarix.sdk.internal.repository.AdRepository
import com.renlarix.sdk.internal.repository.AdRepositoryResponse
import com.renlarix.sdk.internal.repository.MfxHttpAdRepositoryResponse
import com.renlarix.sdk.internal.repository.MfxRtbAdRepositoryResponse
import com.renlarix.sdk.telemetry.TelemetryAgent

class AdControllerAdRepository(
    val adController: AdController,
    override val context: Context,
    override val telemetryAgent: TelemetryAgent,
    override val adLoadingConfig: AdLoadingConfig
) : AdRepository<AdRepositoryResponse> {

    /**
     * Empty string when the loading config has no placement id; this is the value loadAd looks up
     * in RenlaRix.
     */
    override val placementId: String
        get() = adLoadingConfig.placementId ?: ""

    override fun loadAd(
        responseCallback: Callback<AdRepositoryResponse>,
        errorCallback: Callback<Int>
    ) {
        val placement = RenlaRix.getPlacement(placementId)

        // A null lookup is treated as the SDK not being initialized yet.
        if (placement == null) {
            RenlaRix.logWarning("******************************* Warning *******************************")
            RenlaRix.logWarning("** The RenlaRix SDK is not yet initialized. Ad load request for placement $placementId is queued and will be processed after successful SDK init. Ensure that you initialize the SDK before sending ad requests. **")
            RenlaRix.logWarning("***********************************************************************")
            // The queued block calls this same loadAd with the same callbacks, so the lookup and
            // every step below run again when RenlaRix executes it.
            RenlaRix.queueAdLoadRequest(adController.placementId) {
                loadAd(responseCallback, errorCallback)
            }
            return
        }

        adController.lockSessionTestMode()

        // Any placement type other than RtbPlacement is reported as http.
        val protocolType = when (placement) {
            is RtbPlacement -> "openrtb"
            else -> "http"
        }
        // Report the start of ad data loading together with the protocol in use
        val eventExtras = mutableMapOf<String, String>(
            "protocol" to protocolType
        )
        adController.onAdLifecycleEvent(
            BaseAdLifecycleEvent.AD_DATA_LOAD_STARTED,
            eventExtras
        )

        // Results come back only through the listener below; this method itself returns as soon as
        // the load is started.
        AdService.loadAd(
            this,
            object : AdService.AdLoadResultListener {
                override fun onRtbAdLoaded(
                    winningBid: RtbResponse.RtbBid?,
                    failureReason: Int
                ) {
                    // A failure while building or delivering the response is logged and turned
                    // into error code 2, so the caller still gets an error result.
                    try {
                        logDebug("onRtbAdLoaded")
                        responseCallback.call(
                            MfxRtbAdRepositoryResponse(
                                winningBid,
                                failureReason
                            )
                        )
                    } catch (e: Throwable) {
                        StabilityHelper.logException(this, e)
                        errorCallback.call(2)
                    }
                }

                override fun onHttpAdLoaded(adm: String?) {
                    try {
                        responseCallback.call(MfxHttpAdRepositoryResponse(adm))
                    } catch (e: Throwable) {
                        StabilityHelper.logException(this, e)
                        errorCallback.call(2)
                    }
                }

                // Exceptions from the error callback itself are only logged, since there is no
                // further callback to report them to.
                override fun onAdLoadError() {
                    try {
                        errorCallback.call(2)
                    } catch (e: Throwable) {
                        StabilityHelper.logException(this, e)
                    }
                }
            }
        )
    }
}
