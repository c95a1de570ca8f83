/*
 * Loads ad data for one placement by resolving it from the SDK, reporting a load-start lifecycle
 * event and handing the request to AdService. A listener wraps RTB or HTTP results into repository
 * responses for responseCallback, or reports error code 2 to errorCallback. If the placement
 * cannot be resolved, the controller is queued on the SDK and neither callback runs during the
 * call.
 */
package com.renlarix.sdk

import com.renlarix.sdk.internal.BasePlacement
import com.renlarix.sdk.internal.Callback
import com.renlarix.sdk.internal.RtbPlacement
import com.renlarix.sdk.internal.RtbResponse
import com.renlarix.sdk.internal.repository.AdRepository
import com.renlarix.sdk.internal.repository.AdRepositoryResponse
import com.renlarix.sdk.internal.repository.MfxHttpAdRepositoryResponse
import com.renlarix.sdk.internal.repository.MfxRtbAdRepositoryResponse

class MfxAdRepository(
    val adController: AdController,
    val placementId: String,
) : AdRepository {
    /**
     * Reassigned on every loadAd call and stays null when lookup fails; it is set before this
     * repository is passed to AdService.
     */
    var placement: BasePlacement? = null
        private set

    override fun loadAd(
        responseCallback: Callback<AdRepositoryResponse>,
        errorCallback: Callback<Int>,
    ) {
        placement = RenlaRix.getPlacement(placementId)
        if (placement == null) {
            RenlaRix.logWarning("******************************* Warning *******************************")
            RenlaRix.logWarning("** The RenlaRix SDK is not yet initialized. Ad load request for placement $placementId is queued and will be processed after successful SDK init. Ensure that you initialize the SDK before sending ad requests. **")
            RenlaRix.logWarning("***********************************************************************")
            // Returns early without invoking either callback, so the load only continues through
            // the queued controller.
            RenlaRix.queueAdLoadRequest(adController)
            return
        }

        // Runs only once a placement has resolved, and before any lifecycle event is reported.
        adController.lockSessionTestMode()

        // An RtbPlacement yields "openrtb"; every other placement type yields "http".
        val protocol =
            if (placement is RtbPlacement) {
                "openrtb"
            } else {
                "http"
            }
        val lifecycleEventExtras =
            mutableMapOf(
                "protocol" to protocol,
            )
        adController.onAdLifecycleEvent(BaseAdLifecycleEvent.AD_DATA_LOAD_STARTED, lifecycleEventExtras)
        AdService.loadAd(
            this,
            object : AdService.AdLoadResultListener {
                override fun onRtbAdLoaded(
                    winningBid: RtbResponse.RtbBid?,
                    failureReason: Int,
                ) {
                    try {
                        logDebug(this, "onRtbAdLoaded")
                        responseCallback.call(
                            MfxRtbAdRepositoryResponse(winningBid, failureReason),
                        )
                    } catch (err: Throwable) {
                        // A throw from responseCallback is logged and turned into error code 2, so
                        // it is reported through errorCallback instead of propagating into
                        // AdService.
                        StabilityHelper.logException(this, err)
                        errorCallback.call(2)
                    }
                }

                override fun onAdLoadError() {
                    try {
                        errorCallback.call(2)
                    } catch (err: Throwable) {
                        // The error callback itself failed, so the exception is only logged.
                        StabilityHelper.logException(this, err)
                    }
                }

                override fun onHttpAdLoaded(adm: String?) {
                    try {
                        responseCallback.call(MfxHttpAdRepositoryResponse(adm))
                    } catch (err: Throwable) {
                        // Same handling as the RTB branch: the exception is logged, then error
                        // code 2 is reported.
                        StabilityHelper.logException(this, err)
                        errorCallback.call(2)
                    }
                }
            },
        )
    }
}
