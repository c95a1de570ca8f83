/*
 * Names of telemetry actions and of their parameters. The constants' names, not their ordinals,
 * are what reach the JSON, as action types and as param keys, so renaming a constant changes the
 * uploaded data.
 */
package com.renlarix.sdk.telemetry

enum class TelemetrySdkActionType {
    AD_INSTANCE_CREATED,
    AD_INSTANCE_DESTROYED,
    AD_INSTANCE_SET_TEST_MODE,
    AD_LOAD_REQUESTED,
    AD_SHOW_REQUESTED,
    AD_LIFECYCLE_EVENT,
    RTB_BID_REQUEST_SENT,
    RTB_BID_RESPONSE_RECEIVED,
    RTB_INELIGIBLE_RESPONSE,
    RTB_WINING_BID_SELECTED,
}

enum class TelemetrySdkParamType {
    PLACEMENT_ID,
    RTB_REQUEST_ID,
    RTB_RESPONSE_ID,
    RTB_SEAT_ID,
    RTB_BID_ID,
    RTB_IMP_ID,
    RTB_CREATIVEID_ID,
    RTB_WIDTH,
    RTB_HEIGHT,
    RTB_PRICE,
    AD_RENDERER,
    REASON,
    MEDIA_TYPES,
    TEST_MODE,
    AD_SIZE,
    HTTP_STATUS,
}

/** One value of an action; only those marked sendToServer are uploaded. */
class TelemetryActionParam(val type: TelemetrySdkParamType, val value: String, val sendToServer: Boolean)
