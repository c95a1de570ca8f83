/*
 * Writes one counter entry per call into the Telemetry buffer. Counts are never merged, so five
 * calls give five entries, each with count 1, plus the tags as an object.
 */
package com.renlarix.sdk.telemetry.metricslogging

import com.renlarix.sdk.telemetry.Telemetry
import org.json.JSONObject

internal class MetricsMfxImpl {
    /**
     * One count of metric, kept for the telemetry upload.
     */
    fun createCounterLog(metric: Metrics, tags: Map<String, Any>) {
        Telemetry.keep(
            JSONObject()
                .put("type", "counter")
                .put("metric", metric.name)
                .put("count", 1)
                .put("tags", JSONObject(tags))
        )
    }
}
