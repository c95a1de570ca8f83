/*
 * Declares how ads load for one placement: an implementation holds the placement id, context,
 * telemetry agent and loading config, and loadAd reports either a typed response or an integer
 * error code.
 */
package com.renlarix.sdk.internal.repository

import android.content.Context
import com.renlarix.sdk.internal.Callback
import com.renlarix.sdk.telemetry.TelemetryAgent

/** What an ad load gives. */
interface AdRepositoryResponse

/** A source of ads for one placement. */
interface AdRepository<T : AdRepositoryResponse> {
    val placementId: String
    val context: Context
    val telemetryAgent: TelemetryAgent
    val adLoadingConfig: AdLoadingConfig

    /** Calls back once, with the response or an error code. */
    fun loadAd(responseCallback: Callback<T>, errorCallback: Callback<Int>)
}
