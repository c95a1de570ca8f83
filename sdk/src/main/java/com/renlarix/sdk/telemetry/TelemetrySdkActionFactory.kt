/*
 * Builds info-level TelemetryActions for an ad instance. The sender is the class name of the
 * instance's owner, and the optional message becomes a REASON param that is uploaded.
 */
package com.renlarix.sdk.telemetry

import com.renlarix.sdk.AdInstanceInfo

/** Actions of an ad instance's life. */
object TelemetrySdkActionFactory {
    @JvmStatic
    fun createAdInstanceAction(type: TelemetrySdkActionType, adInstanceInfo: AdInstanceInfo, message: String?) =
        action(type.name, adInstanceInfo, message)

    @JvmStatic
    fun createAdLifecycleAction(event: String, adInstanceInfo: AdInstanceInfo, message: String?) =
        action("${TelemetrySdkActionType.AD_LIFECYCLE_EVENT.name}:$event", adInstanceInfo, message)

    @JvmStatic
    fun createAdInstanceSetTestModeAction(testMode: Boolean, adInstanceInfo: AdInstanceInfo) =
        action(TelemetrySdkActionType.AD_INSTANCE_SET_TEST_MODE.name, adInstanceInfo, testMode.toString())

    private fun action(type: String, adInstanceInfo: AdInstanceInfo, message: String?) = TelemetryAction(
        type,
        "info",
        adInstanceInfo.owner.javaClass.name,
        listOfNotNull(message?.let { TelemetryActionParam(TelemetrySdkParamType.REASON, it, true) }),
    )
}
