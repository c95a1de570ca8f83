/*
 * Decodes a bidding response into a BiddingBid and returns it as a BiddingAdRepositoryResponse
 * without parsing its markup. The string is base64-decoded, gunzipped and read as JSON, and a null
 * at any stage or any exception is reported as error code 2.
 */
package com.renlarix.sdk

import android.content.Context
import com.renlarix.sdk.internal.Callback
import com.renlarix.sdk.internal.repository.AdLoadingConfig
import com.renlarix.sdk.internal.repository.AdRepository
import com.renlarix.sdk.internal.repository.AdRepositoryResponse
import com.renlarix.sdk.internal.repository.BiddingAdRepositoryResponse
import com.renlarix.sdk.internal.repository.BiddingBid
import com.renlarix.sdk.internal.repository.fromJson
import com.renlarix.sdk.telemetry.base64Decode
import com.renlarix.sdk.telemetry.gunzip
import com.renlarix.sdk.telemetry.TelemetryAgent

class BiddingAdRepository(
    val bidResponse: String,
    override val context: Context,
    override val telemetryAgent: TelemetryAgent,
    override val adLoadingConfig: AdLoadingConfig
): AdRepository<AdRepositoryResponse> {

    /**
     * Fixed id; unlike the placement-based repositories, loadAd never looks it up in RenlaRix.
     */
    override val placementId = "bidding"

    override fun loadAd(
        responseCallback: Callback<AdRepositoryResponse>,
        errorCallback: Callback<Int>
    ) {
        try {
            val gzippedResponse = bidResponse.base64Decode()
            val response = gzippedResponse?.gunzip()
            val bidData = response?.let { BiddingBid.fromJson(it) }
            if (bidData == null) {
                errorCallback.call(2)
            } else {
                // The second argument is always 0 here, since every failure case returns through
                // errorCallback instead.
                responseCallback.call(BiddingAdRepositoryResponse(bidData, 0))
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            errorCallback.call(2)
        }
    }
}
