/*
 * Forwards counter metrics and their tags to MetricsMfxImpl, but only when the inherited
 * shouldTransmitToServer check allows it.
 */
package com.renlarix.sdk.telemetry.loggers

import com.renlarix.sdk.telemetry.metricslogging.Metrics
import com.renlarix.sdk.telemetry.metricslogging.MetricsMfxImpl

internal class RedirectMetricsHandler(
    private val metricsMfxImpl: MetricsMfxImpl,
) : BaseSampleRate() {
    fun reportCounter(
        metric: Metrics,
        tags: Map<String, Any>,
    ) {
        // When this check fails, the counter is dropped without notice and no counter log is
        // created.
        if (!shouldTransmitToServer) return
        metricsMfxImpl.createCounterLog(
            metric,
            tags,
        )
    }
}
