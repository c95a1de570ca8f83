/*
 * A minimal GET client: HttpResponse carries status and body, and HttpError is the failure type.
 * UrlConnectionHttpClient is the default implementation, held in the replaceable
 * defaultHttpClient.
 */
package com.renlarix.sdk.network.client

import com.renlarix.sdk.exception.BaseError
import java.net.HttpURLConnection
import java.net.URL

class HttpResponse(val statusCode: Int, val body: String)

sealed class HttpError : BaseError() {
    class UnknownError(val message: String?) : HttpError()
}

fun interface HttpClient {
    fun get(url: String, timeoutMs: Long, requestProperties: Map<String, String>?, useCaches: Boolean): HttpResponse
}

/**
 * GET over HttpURLConnection; the body of an error status is read from the error stream.
 */
object UrlConnectionHttpClient : HttpClient {
    override fun get(url: String, timeoutMs: Long, requestProperties: Map<String, String>?, useCaches: Boolean): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // The same value limits connecting and each read separately, so a slow response can
            // take longer than timeoutMs in total.
            connection.connectTimeout = timeoutMs.toInt()
            connection.readTimeout = timeoutMs.toInt()
            connection.useCaches = useCaches
            requestProperties?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            // Reading responseCode sends the request; an I/O failure is thrown out of get after
            // finally disconnects.
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            // errorStream can be null when there is no body, so the body becomes an empty string;
            // use closes the reader after reading.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return HttpResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }
}

/** The client the SDK's requests use unless one is passed; a test may replace it. */
var defaultHttpClient: HttpClient = UrlConnectionHttpClient
