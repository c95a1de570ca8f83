/*
 * Fetches an identity envelope over HTTP for a provider built on BaseProvider, which supplies
 * mode, userIdentifier and the request lifecycle. isAllowedToSendRequest decides whether a request
 * may go out at all. getFreshRequestParams builds hashed email and phone entries, and
 * identifierRequestUrl joins such a list into the URL that apiRequestFlow requests and parses.
 * Once a userIdentifier is held, the URL switches to a refresh path that carries that value
 * instead. Both paths append the US privacy consent through one shared helper.
 */
package com.renlarix.sdk.identity.impl

import android.content.Context
import com.renlarix.sdk.RenlaRix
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
import com.renlarix.sdk.network.client.defaultHttpClient
import com.renlarix.sdk.network.client.requestHttpGet
import com.renlarix.sdk.privacy.PrivacyCenter
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.catch
import com.renlarix.sdk.rx.flow
import com.renlarix.sdk.rx.mapEitherSuccessResult

class LiveRampIdProvider(
    override val context: Context,
    override val onIdentifierUpdateListener: (ExtendedUserIdProvider) -> Unit,
    val placementId: String
) : BaseProvider() {
    override val TAG: String = "LiveRamp"
    private val host = "api.rlcdn.com"
    /**
     * Sent as the Origin header, so it is the package name prefixed by two slashes, e.g.
     * //com.example.app.
     */
    private val origin = "//${context.packageName}"

    override val providerType: ExtendedUidProvider = ExtendedUidProvider.LIVERAMP
    override val sourceId: String = "liveramp.com"
    override val serverResponseJsonParamName: String = "envelope"
    override val httpParamName: String = "liveramp.com"
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes, used for both the timer delay and the refresh
     * threshold.
     */
    override val refreshTimerDelayMillis: Long = 30 * 60 * 1000L
    override val refreshThresholdMillis: Long = 30 * 60 * 1000L
    /**
     * Every IdentifierUpdateSignal value is included, so any signal triggers an update.
     */
    override val triggerSignals: Set<IdentifierUpdateSignal> =
        IdentifierUpdateSignal.values().toSet()

    /**
     * Checks run in order and the first failing one logs its reason and returns false; at least
     * one of phone number or email must be non-blank.
     */
    override fun isAllowedToSendRequest(): Boolean {
        when (mode) {
            ExtendedUserIdProviderMode.DIRECT -> {
                logDebug("Can't allow $TAG to send request due to: DIRECT mode")
                return false
            }
            else -> {}
        }

        if (PrivacyCenter.isSdkLimitedToSendUserData()) {
            logDebug("Can't allow $TAG to send request due to: limited user data processing")
            return false
        }

        if (!PrivacyCenter.isVendorEnabled(providerType.vendorPartner)) {
            logDebug("Can't allow $TAG to send request due to: disabled vendor")
            return false
        }

        if (RenlaRixTargetingData.phoneNumber.isNullOrBlank() && RenlaRixTargetingData.email.isNullOrBlank()) {
            logDebug("Can't allow $TAG to send request due to: not configured phone number and email address")
            return false
        }

        return true
    }

    override fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>> {
        // The URL is emitted as a one-item flow so the GET operator can consume it with the 5000L
        // limit, the two headers and the default client.
        return flow<String> {
            emit(SuccessResult(identifierRequestUrl(params)))
        }.requestHttpGet(
            5000L,
            mapOf(
                "accept" to "application/json",
                "Origin" to origin
            ),
            false,
            defaultHttpClient
        ).catch {
            // Failures of the request itself are passed on as an unknown HTTP error
            emit(SuccessResult(ErrorResult(HttpError.UnknownError(it.message))))
        }.mapEitherSuccessResult {
            // Successful results have their response body parsed by getIdentifierFromJson into the
            // identifier string.
            getIdentifierFromJson(it.body)
        }
    }

    override fun identifierRequestUrl(params: List<String>): String {
        var baseUrl = "https://$host/api/identity/envelope"
        var urlParams = "?pid=${placementId}"
        val liveRampId = userIdentifier

        if (userIdentifier == null) {
            urlParams += "&${params.joinToString("&")}"
        } else if (userIdentifier != null) {
            // With a stored identifier the refresh path sends it with it=19, and the caller's
            // params are not used.
            baseUrl += "/refresh"
            val paramsList = mutableListOf<String>()
            paramsList.add("&it=19")
            paramsList.add("&iv=$liveRampId")
            addPrivacyPrefsHttpParams(paramsList)
            urlParams += "&${paramsList.joinToString("&")}"
        }

        return "$baseUrl$urlParams".also {
            logDebug("$TAG http request: $it")
        }
    }

    override fun getFreshRequestParams(): List<String> {
        val params = mutableListOf<String>()

        // A non-blank email adds three it=4 entries, one per hash (SHA-1, SHA-256, MD5); a
        // non-blank phone adds one SHA-1 entry with it=11, so both plus consent give five entries.
        RenlaRixTargetingData.email?.takeIf { it.isNotBlank() }?.let { email ->
            params.add("it=4&iv=" + Crypto.sha1(email))
            params.add("it=4&iv=" + Crypto.sha256(email))
            params.add("it=4&iv=" + Crypto.md5(email))
        }

        RenlaRixTargetingData.phoneNumber?.takeIf { it.isNotBlank() }?.let { phoneNumber ->
            params.add("it=11&iv=" + Crypto.sha1(phoneNumber))
        }

        addPrivacyPrefsHttpParams(params)

        return params
    }

    /**
     * Adds a ct=3 entry only when both the privacy preferences and their US privacy consent string
     * are non-null; otherwise the list is left unchanged.
     */
    private fun addPrivacyPrefsHttpParams(params: MutableList<String>) {
        RenlaRix.getPrivacyPreferences()?.let { prefs ->
            prefs.getUsPrivacyConsentString()?.let {
                params.add("ct=3&cv=${it}")
            }
        }
    }
}
