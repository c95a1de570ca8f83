/*
 * Loads an ad for a placement through AdService and parses the returned markup with an AdmParser
 * before handing it on. If RenlaRix has no placement for the id, loadAd queues itself to wait for
 * SDK init; otherwise it starts the load. The RTB and HTTP listener paths each pull out a markup
 * string and pass it to handleAdmResponse. That helper checks the parser's ability, parses, and
 * wraps a result in ParsedAdMarkupResponse, and each failure along the way goes to the error
 * callback instead.
 */
package com.renlarix.sdk

import android.content.Context
import com.renlarix.sdk.component.AdParseException
import com.renlarix.sdk.component.AdmParser
import com.renlarix.sdk.component.ParsedAdMarkup
import com.renlarix.sdk.component.ParsingAbility
import com.renlarix.sdk.component.ParsingError
import com.renlarix.sdk.internal.Callback
import com.renlarix.sdk.internal.RtbPlacement
import com.renlarix.sdk.internal.RtbResponse
import com.renlarix.sdk.internal.repository.AdLoadingConfig
import com.renlarix.sdk.internal.repository.AdRepository
import com.renlarix.sdk.telemetry.TelemetryAgent

class AdParserAdRepository(
    override val placementId: String,
    override val context: Context,
    override val telemetryAgent: TelemetryAgent,
    override val adLoadingConfig: AdLoadingConfig,
    private val parser: AdmParser
) : AdRepository<ParsedAdMarkupResponse> {

    /**
     * Parser errors pass their own code to errorCallback. A null result without an error, an
     * exception thrown inside this method, or a failure in the response callback becomes code 2.
     */
    private fun handleAdmResponse(
        adm: String,
        responseCallback: Callback<ParsedAdMarkupResponse>,
        errorCallback: Callback<Int>
    ) {
        try {
            if (parser.getParsingAbility(adm) != ParsingAbility.INCAPABLE) {
                parser.parse(adm) { parsedAdMarkup: ParsedAdMarkup?, error: ParsingError? ->
                    when {
                        error != null -> errorCallback.call(error.code)

                        parsedAdMarkup == null -> errorCallback.call(2)

                        else -> {
                            try {
                                responseCallback.call(
                                    ParsedAdMarkupResponse(
                                        parsedAdMarkup
                                    )
                                )
                            } catch (e: Throwable) {
                                StabilityHelper.logException(this, e)
                                errorCallback.call(2)
                            }
                        }
                    }
                }
            } else {
                // This throw is caught by the catch below, so an incapable parser is logged and
                // reported as code 2, not as the UNEXPECTED_MARKUP_FORMAT code.
                throw AdParseException(ParsingError.UNEXPECTED_MARKUP_FORMAT)
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            errorCallback.call(2)
        }
    }

    override fun loadAd(
        responseCallback: Callback<ParsedAdMarkupResponse>,
        errorCallback: Callback<Int>
    ) {
        val placement = RenlaRix.getPlacement(placementId)
        if (placement == null) {
            RenlaRix.logWarning("******************************* Warning *******************************")
            RenlaRix.logWarning("** The RenlaRix SDK is not yet initialized. Ad load request for placement $placementId is queued and will be processed after successful SDK init. Ensure that you initialize the SDK before sending ad requests. **")
            RenlaRix.logWarning("***********************************************************************")
            // Replays this same loadAd with the same callbacks once RenlaRix runs the queued
            // block.
            RenlaRix.queueAdLoadRequest(placementId) {
                loadAd(responseCallback, errorCallback)
            }
            return
        }

        val protocolType = when (placement) {
            is RtbPlacement -> "openrtb"
            else -> "http"
        }
        // Protocol extras; currently not sent from this repository
        val eventExtras = mutableMapOf<String, String>(
            "protocol" to protocolType
        )

        AdService.loadAd(this,
            object : AdService.AdLoadResultListener {
                override fun onRtbAdLoaded(winningBid: RtbResponse.RtbBid?, failureReason: Int) {
                    // A missing bid, or a bid without markup, forwards AdService's failureReason
                    // unchanged; logging and parsing run only when markup is present.
                    if (winningBid?.adm == null) {
                        errorCallback.call(failureReason)
                        return
                    }
                    logDebug("onRtbAdLoaded")
                    handleAdmResponse(winningBid.adm, responseCallback, errorCallback)
                }

                override fun onHttpAdLoaded(adm: String?) {
                    // Null HTTP markup is reported as -1, whereas the RTB path forwards the reason
                    // it was given.
                    if (adm == null) {
                        errorCallback.call(-1)
                        return
                    }
                    logDebug("onHttpAdLoaded")
                    handleAdmResponse(adm, responseCallback, errorCallback)
                }

                // Only the error callback's own exceptions are caught here, and they are just
                // logged.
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
