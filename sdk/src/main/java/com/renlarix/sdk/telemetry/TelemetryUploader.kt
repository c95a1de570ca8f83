/*
 * Runs the telemetry upload on the shared handler. start keeps the application context and the
 * URL, then schedules a task that calls upload and reposts itself every 30 seconds. upload drains
 * the Telemetry buffer, wraps the logs with the SDK version and package name, and queues a gzipped
 * POST.
 */
package com.renlarix.sdk.telemetry

import android.content.Context
import com.android.volley.Response
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.Utils
import com.renlarix.sdk.network.GzipStringPostRequest
import com.renlarix.sdk.network.HttpRequestQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts the kept telemetry logs, gzipped, to the telemetry URL of the SDK config, every half
 * minute while there are any. Logs whose post fails are kept for the next one.
 */
object TelemetryUploader {
    private const val UPLOAD_INTERVAL_MILLIS = 30_000L

    private var context: Context? = null
    private var url: String? = null

    private val periodicUpload = object : Runnable {
        override fun run() {
            upload()
            Utils.getHandler().postDelayed(this, UPLOAD_INTERVAL_MILLIS)
        }
    }

    @JvmStatic
    fun start(context: Context, url: String) {
        this.context = context.applicationContext
        this.url = url
        // Removing the task first means a second start restarts the timer instead of running two
        // loops.
        Utils.getHandler().removeCallbacks(periodicUpload)
        Utils.getHandler().postDelayed(periodicUpload, UPLOAD_INTERVAL_MILLIS)
    }

    @JvmStatic
    fun upload() {
        // Before start, nothing is drained and the logs stay buffered.
        val context = context ?: return
        val url = url ?: return
        val logs = Telemetry.takePendingLogs()
        if (logs.isEmpty()) return
        val body = JSONObject()
            .put("sdk_version", RenlaRix.getSdkVersion())
            .put("bundle", context.packageName)
            .put("logs", JSONArray(logs))
            .toString()
        // A success response is ignored. On error, the same logs are kept again behind any logged
        // in the meantime, so their order can change.
        HttpRequestQueue.getInstance(context).addToRequestQueue(TelemetryPostRequest(url, body) { logs.forEach(Telemetry::keep) })
    }
}

internal class TelemetryPostRequest(url: String, body: String, onFailure: () -> Unit) :
    GzipStringPostRequest(url, body, Response.Listener {}, Response.ErrorListener { onFailure() }) {
    override fun getBodyContentType() = "application/json; charset=utf-8"
}
