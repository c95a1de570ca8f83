/*
 * Carries one ad load's request parameters, the ad's config, and the test-mode flag that is set
 * for each load session.
 */
package com.renlarix.sdk.internal.repository

import com.renlarix.sdk.config.ObservableConfig
import com.renlarix.sdk.telemetry.TelemetryActionParam
import com.renlarix.sdk.telemetry.TelemetrySdkParamType

/** What an ad load asks for. Sizes are in dp. */
class AdLoadingConfig(
    val placementId: String?,
    val adWidth: Int,
    val adHeight: Int,
    val observable: ObservableConfig?,
    val isFullscreen: Boolean = false,
    val isRewarded: Boolean = false,
) {
    /** Set for each load session from the ad's test mode. */
    var isTestMode: Boolean = false

    fun fillTelemetryExtras(extras: MutableList<TelemetryActionParam>) {
        // Appends only when there is a placement id; a null id leaves the extras unchanged.
        placementId?.let { extras.add(TelemetryActionParam(TelemetrySdkParamType.PLACEMENT_ID, it, true)) }
    }
}
