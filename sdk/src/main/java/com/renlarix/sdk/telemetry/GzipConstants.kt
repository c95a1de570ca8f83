/*
 * Header name and value marking an HTTP request body as gzip-compressed.
 */
package com.renlarix.sdk.telemetry

internal class GzipConstants {
    companion object {
        const val requestHeaderContentEncoding = "Content-Encoding"
        const val requestHeaderGzipValue = "gzip"
    }
}
