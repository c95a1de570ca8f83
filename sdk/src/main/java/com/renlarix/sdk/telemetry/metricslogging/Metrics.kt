/*
 * Names the counter metrics; a constant's name is the uploaded metric key.
 */
package com.renlarix.sdk.telemetry.metricslogging

enum class Metrics {
    REDIRECT
}
