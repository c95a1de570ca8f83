/*
 * Builds and runs the request that fetches a Fabrick identifier over HTTP and turns the reply into
 * a result. The class supplies settings and hooks through BaseProvider overrides. A parameter
 * list, such as the one getFreshRequestParams builds from targeting data, goes to apiRequestFlow.
 * That method turns it into a URL through identifierRequestUrl, issues a GET, and maps failures or
 * the parsed JSON body into Either values. isAllowedToSendRequest is a separate gate that reads
 * the same global settings and PrivacyCenter state.
 */
package com.renlarix.sdk.identity.impl

import android.content.Context
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.RenlaRixTargetingData
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.identity.BaseProvider
import com.renlarix.sdk.identity.ExtendedUserIdProvider
import com.renlarix.sdk.identity.ExtendedUserIdProviderMode
import com.renlarix.sdk.identity.IdentifierUpdateSignal
import com.renlarix.sdk.identity.api.ExtendedUidProvider
import com.renlarix.sdk.identity.getIdentifierFromJson
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.network.client.HttpError
import com.renlarix.sdk.network.client.HttpResponse
import com.renlarix.sdk.network.client.getDefaultHttpClient
import com.renlarix.sdk.network.client.requestHttpGet
import com.renlarix.sdk.privacy.PrivacyCenter
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.flow
import com.renlarix.sdk.rx.transform

class FabrickProvider(
    context: Context,
    override val onIdentifierUpdateListener: (ExtendedUserIdProvider) -> Unit,
    val apiKey: String,
) : BaseProvider() {
    override val TAG = "Fabrick"

    override val providerType = ExtendedUidProvider.FABRICK

    override val context = context

    override val sourceId = "fabrick"

    override val serverResponseJsonParamName = "fabrickId"

    override val httpParamName = "neustar.biz"

    /**
     * 1800000 ms is 30 minutes.
     */
    override val refreshTimerDelayMillis: Long = 1800000L

    /**
     * 43200000 ms is 12 hours.
     */
    override val refreshThresholdMillis: Long = 43200000L

    override val triggerSignals =
        setOf(
            IdentifierUpdateSignal.SDK_INIT,
            IdentifierUpdateSignal.EMAIL_CHANGED,
            IdentifierUpdateSignal.PHONE_NUMBER_CHANGED,
            IdentifierUpdateSignal.IFA_CHANGED,
            IdentifierUpdateSignal.LMT_CHANGED,
            IdentifierUpdateSignal.VENDOR_ENABLEMENT_CHANGED,
            IdentifierUpdateSignal.PRIVACY_PREFS_CHANGED,
        )

    /**
     * The checks run in a fixed order, and the first one that fails logs its reason and returns
     * false. True comes back only when the provider is not in DIRECT mode, an advertising id
     * exists, user data is not limited, and the vendor is enabled.
     */
    override fun isAllowedToSendRequest(): Boolean {
        if (mode == ExtendedUserIdProviderMode.DIRECT) {
            logDebug(
                "Can't allow $TAG to send request due to: DIRECT mode",
            )
            return false
        }

        // Only null is rejected here. An empty id passes this gate, but getFreshRequestParams then
        // adds no advertising parameters.
        if (RenlaRixSettings.advertisingId == null) {
            logDebug(
                "Can't allow $TAG to send request due to: not obtained advertisingID",
            )
            return false
        }

        if (PrivacyCenter.isSdkLimitedToSendUserData()) {
            logDebug(
                "Can't allow $TAG to send request due to: limited user data processing",
            )
            return false
        }

        if (!PrivacyCenter.isVendorEnabled(providerType.vendorPartner)) {
            logDebug(
                "Can't allow $TAG to send request due to: disabled vendor",
            )
            return false
        }

        return true
    }

    /**
     * The pipeline emits one URL and sends a GET with a 5-second timeout and a JSON accept header.
     * It then rewraps each outcome into one result stream.
     */
    override fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>> =
        flow {
            emit(SuccessResult(identifierRequestUrl(params)))
        }.requestHttpGet(
            timeoutMs = 5000L,
            requestProperties = mapOf("accept" to "application/json"),
            false,
            getDefaultHttpClient(),
        ).let { urlExecutionFlow ->
            // Upstream failures are passed on as an unknown HTTP error inside a success result
            flow {
                // A thrown upstream error becomes a SuccessResult around HttpError.UnknownError
                // carrying the throwable's message. Downstream therefore sees the failure as an
                // HTTP error rather than as an ErrorResult.
                urlExecutionFlow.collect { value: Either<Throwable, Either<HttpError, HttpResponse>> ->
                    when (value) {
                        is ErrorResult -> {
                            emit(
                                SuccessResult(
                                    ErrorResult(
                                        HttpError.UnknownError(value.value.message),
                                    ),
                                ),
                            )
                        }

                        is SuccessResult -> {
                            emit(value)
                        }
                    }
                }
            }
        }.transform { value ->
            when (value) {
                is ErrorResult -> {
                    emit(
                        value,
                    )
                }

                is SuccessResult -> {
                    try {
                        when (val body = value.value) {
                            is ErrorResult -> {
                                // An HTTP-level error is passed on inside a SuccessResult instead
                                // of being parsed.
                                emit(SuccessResult(body))
                            }

                            is SuccessResult -> {
                                // Only a successful HTTP response reaches JSON parsing.
                                emit(
                                    SuccessResult(
                                        getIdentifierFromJson(body.value.body),
                                    ),
                                )
                            }
                        }
                    } catch (e: Throwable) {
                        // Any exception from parsing is emitted as an ErrorResult, so a malformed
                        // body does not end the flow with an exception.
                        emit(ErrorResult(e))
                    }
                }
            }
        }

    override fun identifierRequestUrl(params: List<String>): String {
        val requestParams = params.joinToString("&")
        val url = "https://fid.agkn.com/f?apiKey=$apiKey&$requestParams"
        logDebug("$TAG http request: $url")
        return url
    }

    /**
     * Parameters are added in the order e, p, ia, ifa_type, lmt, and any absent value is skipped.
     * Email and phone are passed through Crypto.sha1 and never added raw.
     */
    override fun getFreshRequestParams(): List<String> {
        val params = mutableListOf<String>()

        RenlaRixTargetingData.email?.let { email ->
            params.add("e=${Crypto.sha1(email)}")
        }

        RenlaRixTargetingData.phoneNumber?.let { phone ->
            params.add("p=${Crypto.sha1(phone)}")
        }

        RenlaRixSettings.advertisingId?.let { adId ->
            if (adId.isNotEmpty()) {
                params.add("ia=$adId")
                params.add("ifa_type=aaid")
                params.add("lmt=0")
            }
        }

        return params
    }
}
