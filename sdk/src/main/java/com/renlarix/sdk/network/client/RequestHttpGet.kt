/*
 * Turns a flow of URLs into a flow of HTTP results by calling an HttpClient for each item in
 * order, finishing each request before the next URL is taken.
 */
package com.renlarix.sdk.network.client

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.flow

/**
 * defaultHttpClient is read on each call, so the default parameter below picks up any replacement
 * made before the flow is built.
 */
fun getDefaultHttpClient(): HttpClient = defaultHttpClient

/**
 * GETs each URL of the flow. A status outside 2xx gives an HttpError; a failed connection reaches
 * the collector as an ErrorResult.
 */
fun Flow<String>.requestHttpGet(
    timeoutMs: Long,
    requestProperties: Map<String, String>?,
    useCaches: Boolean,
    client: HttpClient = getDefaultHttpClient(),
): Flow<Either<HttpError, HttpResponse>> {
    val upstream = this
    return flow {
        // Upstream failures are passed on unchanged, and no request is made for them.
        upstream.collect { url ->
            when (url) {
                is ErrorResult -> emit(url)
                is SuccessResult -> {
                    val response = client.get(url.value, timeoutMs, requestProperties, useCaches)
                    // The status check gives a nested result: 204 becomes
                    // SuccessResult(SuccessResult(response)), 404 becomes
                    // SuccessResult(ErrorResult(UnknownError("HTTP 404"))), so collectors must
                    // look at the inner value.
                    emit(
                        SuccessResult(
                            if (response.statusCode in 200..299) SuccessResult(response)
                            else ErrorResult(HttpError.UnknownError("HTTP ${response.statusCode}"))
                        )
                    )
                }
            }
        }
    }
}
