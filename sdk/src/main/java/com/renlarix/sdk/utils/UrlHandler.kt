package com.renlarix.sdk.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.renlarix.sdk.concurrency.runOnMainThread
import com.renlarix.sdk.concurrency.safelyRunOnBgThread
import com.renlarix.sdk.telemetry.loggers.RedirectMetricsHandler
import com.renlarix.sdk.telemetry.metricslogging.Metrics
import com.renlarix.sdk.telemetry.metricslogging.MetricsMfxImpl
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens click-through URLs outside the ad. An http(s) URL's redirects are followed first, and
 * counted, so that the browser opens where they end.
 */
object UrlHandler {
    private const val MAX_REDIRECTS = 10
    private const val TIMEOUT_MILLIS = 5000

    private val redirectMetrics by lazy { RedirectMetricsHandler(MetricsMfxImpl()) }

    @JvmStatic
    fun openBrowser(url: String, context: Context) {
        // The redirect requests block, so the whole lookup runs on a background thread, and only
        // the intent goes back to the main thread.
        safelyRunOnBgThread {
            val (target, redirects) = followRedirects(url)
            redirectMetrics.reportCounter(Metrics.REDIRECT, mapOf("redirects" to redirects))
            runOnMainThread {
                // NEW_TASK lets the activity start even when the given context is not an activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /** Where the URL's redirects end, and how many there were; a failed request ends them. */
    private fun followRedirects(url: String): Pair<String, Int> {
        var current = url
        var redirects = 0
        // Stops after 10 hops, or as soon as the URL has a scheme other than http or https; such a
        // URL is opened as is, without any request.
        while (redirects < MAX_REDIRECTS && (current.startsWith("http://") || current.startsWith("https://"))) {
            val location = try {
                val connection = URL(current).openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = false
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                try {
                    // A Location header counts only with a 3xx status, so a 200 response that
                    // carries Location ends the chain.
                    connection.getHeaderField("Location")?.takeIf { connection.responseCode in 300..399 }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any failure, such as a connect or read timeout after 5 seconds, ends the chain
                // at the current URL.
                null
            } ?: break
            // Resolving against the current URL lets a relative Location such as /next keep the
            // current scheme and host.
            current = URL(URL(current), location).toString()
            redirects++
        }
        return current to redirects
    }
}
