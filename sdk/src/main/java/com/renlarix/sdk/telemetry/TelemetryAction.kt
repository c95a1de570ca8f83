/*
 * Builds telemetry action records and stores them in the Telemetry buffer. The factory methods set
 * the level and use the sender's class name, toJson flattens the params into one object keyed by
 * param type, and TelemetryAgent adds its ad description before keeping the record.
 */
package com.renlarix.sdk.telemetry

import org.json.JSONObject

/** Something the SDK did, kept for the telemetry upload. */
class TelemetryAction(
    val type: String,
    val level: String,
    val sender: String?,
    val params: List<TelemetryActionParam>,
) {
    fun toJson(): JSONObject {
        val paramsJson = JSONObject()
        // Params marked not to send are dropped, and when two share a type the later one
        // overwrites the earlier, because put replaces the key.
        params.filter { it.sendToServer }.forEach { paramsJson.put(it.type.name, it.value) }
        return JSONObject()
            .put("type", "action")
            .put("action", type)
            .put("level", level)
            .put("sender", sender)
            .put("params", paramsJson)
    }
}

/** Keeps an ad's actions, tagged with the ad, for the telemetry upload. */
class TelemetryAgent(private val adDescription: JSONObject?) {
    fun onAction(action: TelemetryAction) {
        // A null description stores no ad key, since JSONObject.put with a null value removes the
        // key.
        Telemetry.keep(action.toJson().put("ad", adDescription))
    }
}

object TelemetryActionFactory {
    @JvmStatic
    fun createHttpRequestAction(sender: Any, type: TelemetrySdkActionType, url: String, params: List<TelemetryActionParam>?) =
        TelemetryAction(type.name, "debug", sender.javaClass.name, params.orEmpty() + TelemetryActionParam(TelemetrySdkParamType.REASON, url, true))

    @JvmStatic
    fun createHttpResponseAction(
        sender: Any,
        type: TelemetrySdkActionType,
        request: TelemetryAction?,
        statusCode: Int,
        body: String?,
        params: List<TelemetryActionParam>?,
    ): TelemetryAction {
        // Because a later param of the same type wins in toJson, the order is the caller's params,
        // then the status (404 becomes "404"), then the request's params, then the body. The body
        // REASON is never uploaded, so the request's URL is what goes up as REASON.
        val all = params.orEmpty() + TelemetryActionParam(TelemetrySdkParamType.HTTP_STATUS, statusCode.toString(), true) +
            request?.params.orEmpty() + listOfNotNull(body?.let { TelemetryActionParam(TelemetrySdkParamType.REASON, it, false) })
        return TelemetryAction(type.name, "debug", sender.javaClass.name, all)
    }

    @JvmStatic
    fun createWarnAction(sender: Any, type: TelemetrySdkActionType, params: List<TelemetryActionParam>?) =
        TelemetryAction(type.name, "warn", sender.javaClass.name, params.orEmpty())

    @JvmStatic
    fun createDebugAction(sender: Any, type: TelemetrySdkActionType, params: List<TelemetryActionParam>?) =
        TelemetryAction(type.name, "debug", sender.javaClass.name, params.orEmpty())
}
