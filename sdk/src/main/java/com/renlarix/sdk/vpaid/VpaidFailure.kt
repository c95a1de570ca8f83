package com.renlarix.sdk.vpaid

import com.renlarix.sdk.helpers.sanitizeLogValue
import com.renlarix.sdk.internal.RtbLossReason

/**
 * A VPAID failure, rendered to the 901 error code. The [message] is built here only, from the
 * failing [step], the [reason] and an optional free-text [detail].
 *
 * Detail is free text but bounded: sanitizeLogValue() cleans it and caps its length.
 */
data class VpaidFailure(
    val step: Step,
    val reason: Reason,
    val detail: String? = null,
) {
    enum class Step(val value: String) {
        LOAD("load"),
        HANDSHAKE("handshake"),
        INIT("init"),
        START("start"),
        PLAYBACK("playback"),
    }

    enum class Reason(val value: String) {
        TIMEOUT("timeout"),
        LOAD_FAILURE("load_failure"),
        VERSION("version"),
        AD_ERROR("ad_error"),
        STALL("stall"),
        WEBVIEW_GONE("webview_gone"),
    }

    val message: String
        get() = buildString {
            // For example: VPAID 901 step=init reason=timeout
            append("VPAID 901 step=").append(step.value).append(" reason=").append(reason.value)
            detail?.let { append(" detail=\"").append(it.sanitizeLogValue(MAX_DETAIL_LENGTH)).append('"') }
        }

    /** Maps the failure to the RTB loss-reason code recorded for the bid. */
    val lossReason: RtbLossReason
        get() = when {
            // WEBVIEW_GONE is checked first, so it maps to INTERNAL_ERROR at every step, even at
            // HANDSHAKE.
            reason == Reason.WEBVIEW_GONE -> RtbLossReason.INTERNAL_ERROR
            // A timeout before playback means the asset never finished loading.
            reason == Reason.TIMEOUT && step != Step.PLAYBACK -> RtbLossReason.ASSET_LOAD_TIMEOUT
            // A TIMEOUT at any step but PLAYBACK was taken above, including a HANDSHAKE timeout. A
            // PLAYBACK timeout matches nothing below and ends as CREATIVE_GENERAL.
            reason == Reason.LOAD_FAILURE -> RtbLossReason.MEDIA_FILE_NOT_FOUND
            // An unsupported VPAID version or a failed handshake = unsupported creative; all else → general.
            reason == Reason.VERSION || step == Step.HANDSHAKE -> RtbLossReason.UNSUPPORTED_MEDIA_FILE
            else -> RtbLossReason.CREATIVE_GENERAL
        }

    companion object {
        // Longest detail kept in the rendered message.
        const val MAX_DETAIL_LENGTH = 200
    }
}
