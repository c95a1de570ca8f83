/*
 * Loads an ad from a bidding response string instead of a network request. loadAd base64-decodes
 * the string, gunzips the bytes, reads a BiddingBid from the JSON and hands the bid's adm to
 * handleAdmResponse. handleAdmResponse parses that markup with the AdmParser as
 * AdParserAdRepository does, delivering a ParsedAdMarkupResponse or an error code.
 */
package com.renlarix.sdk

import android.content.Context
import com.renlarix.sdk.component.AdParseException
import com.renlarix.sdk.component.AdmParser
import com.renlarix.sdk.component.ParsingAbility
import com.renlarix.sdk.component.ParsingError
import com.renlarix.sdk.internal.Callback
import com.renlarix.sdk.internal.repository.AdLoadingConfig
import com.renlarix.sdk.internal.repository.AdRepository
import com.renlarix.sdk.internal.repository.BiddingBid
import com.renlarix.sdk.internal.repository.fromJson
import com.renlarix.sdk.telemetry.base64Decode
import com.renlarix.sdk.telemetry.gunzip
import com.renlarix.sdk.telemetry.TelemetryAgent

/**
 * Repository responsible for loading an ad from an ad markup encoded within a bidding response
 */
class BiddingAdLoaderAdRepository(
    val bidResponse: String,
    override val context: Context,
    override val telemetryAgent: TelemetryAgent,
    override val adLoadingConfig: AdLoadingConfig,
    private val parser: AdmParser
) : AdRepository<ParsedAdMarkupResponse> {

    /**
     * This fixed id is never looked up in RenlaRix, so there is no wait for SDK init here.
     */
    override val placementId = "bidding"

    /**
     * Parser error codes pass through unchanged. A null parse result, an incapable parser (thrown
     * and caught below) or a throwing response callback all become code 2.
     */
    private fun handleAdmResponse(
        adm: String,
        responseCallback: Callback<ParsedAdMarkupResponse>,
        errorCallback: Callback<Int>
    ) {
        try {
            if (parser.getParsingAbility(adm) != ParsingAbility.INCAPABLE) {
                parser.parse(adm) { parsedAdMarkup, error ->
                    when {
                        error != null -> errorCallback.call(error.code)
                        parsedAdMarkup == null -> errorCallback.call(2)
                        else -> {
                            try {
                                responseCallback.call(ParsedAdMarkupResponse(parsedAdMarkup))
                            } catch (e: Throwable) {
                                StabilityHelper.logException(this, e)
                                errorCallback.call(2)
                            }
                        }
                    }
                }
            } else {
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
        // A null at any decoding stage falls through the safe calls to the bid == null check. Any
        // exception thrown while decoding, unzipping or reading JSON is logged and reported as 2.
        try {
            val gzippedResponse = bidResponse.base64Decode()
            val response = gzippedResponse?.gunzip()
            val bid = response?.let { BiddingBid.fromJson(it) }
            if (bid == null) {
                errorCallback.call(2)
            } else {
                handleAdmResponse(bid.adm, responseCallback, errorCallback)
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            errorCallback.call(2)
        }
    }
}
