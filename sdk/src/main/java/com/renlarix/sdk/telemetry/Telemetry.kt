/*
 * A process-wide buffer of JSON log entries. Callers add entries through keep, and the uploader
 * drains them with takePendingLogs. Every access locks the list itself, so an add from another
 * thread lands either before the drain's copy or in the emptied list, and is never lost between
 * the copy and the clear.
 */
package com.renlarix.sdk.telemetry

import android.util.Log
import org.json.JSONObject

/**
 * Keeps the SDK's telemetry logs (exception reports, actions, counters) until they are uploaded.
 */
object Telemetry {
    private val pendingLogs = ArrayList<JSONObject>()

    @JvmStatic
    fun logException(className: String, e: Throwable) {
        keep(
            JSONObject()
                .put("type", "exception")
                .put("class", className)
                .put("stack", Log.getStackTraceString(e))
                .put("modules", JSONObject(TelemetryManager.registeredModules()))
        )
    }

    @JvmStatic
    fun keep(log: JSONObject) {
        synchronized(pendingLogs) { pendingLogs.add(log) }
    }

    /**
     * Hands over the logs kept so far and forgets them.
     */
    @JvmStatic
    fun takePendingLogs(): List<JSONObject> = synchronized(pendingLogs) {
        ArrayList(pendingLogs).also { pendingLogs.clear() }
    }
}
