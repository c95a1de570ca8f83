/*
 * Fetches an identity envelope for a provider. isAllowedToSendRequest gates the request on mode,
 * tracking and targeting data. envelopeRefreshUrl builds a GET URL from the provider's state, the
 * targeting email and phone, and the privacy preferences. sendApiRequest runs that request off the
 * calling thread, getEnvelopeFromJson picks the envelope out of the body, and the caller's action
 * receives it, or null, on the UI thread. The URL reads global targeting and consent state each
 * time it is built, so it reflects the values current at that moment.
 */
package com.renlarix.sdk.identity.impl

import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.RenlaRixTargetingData
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.identity.ExtendedUserIdProviderMode
import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.logDebug
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Direct mode never requests. Otherwise a request needs a non-blank email or phone number and
 * tracking must not be limited.
 */
internal fun LiveRampIdProvider.isAllowedToSendRequest(): Boolean {
    if (mode == ExtendedUserIdProviderMode.DIRECT) {
        return false
    }
    // * Do not send EID requests when Limit Ad Tracking setting is ON
    if (RenlaRixSettings.isLimitTrackingEnabled) {
        return false
    }
    // * Do not send EID requests if no targeting data is available
    val phoneNumber = RenlaRixTargetingData.phoneNumber
    // Blank counts as missing, so a phone number of "  " is treated like no phone number at all.
    val isPhoneNumberEmpty = phoneNumber.isNullOrBlank()
    val email = RenlaRixTargetingData.email
    val isEmailEmpty = email.isNullOrBlank()
    // Either value alone is enough to allow a request.
    if (isPhoneNumberEmpty && isEmailEmpty) {
        return false
    }
    return true
}

/**
 * Recomputed on every read; whether it is a refresh or an initial request depends only on whether
 * liveRampId is null.
 */
internal val LiveRampIdProvider.envelopeRefreshUrl: String
    get() {
        var url = "https://$host/api/identity/envelope"
        var urlParams = "?pid=$placementId"

        // A refresh sends the first stored uid, so uids must be non-empty; an empty list throws
        // here.
        liveRampId?.let { liveRampId ->
            // * Refresh request
            url += "/refresh"
            urlParams += "&it=19"
            val id = liveRampId.uids[0].id
            // A refresh sends only the stored id under type 19; email and phone are not added.
            urlParams += "&iv=$id"
        }
            ?: run {
                // * Initial request
                RenlaRixTargetingData.run {
                    // * Include email
                    email?.takeIf { it.isNotBlank() }?.let {
                        // The same email is sent three times under type 4, once per hash
                        // algorithm.
                        urlParams += "&it=4&iv=${Crypto.sha1(it)}"
                        urlParams += "&it=4&iv=${Crypto.sha256(it)}"
                        urlParams += "&it=4&iv=${Crypto.md5(it)}"
                    }
                    // * Include phone number
                    phoneNumber?.takeIf { it.isNotBlank() }?.let {
                        // With both an email E and a phone P, the query becomes
                        // ?pid=…&it=4&iv=sha1(E)&it=4&iv=sha256(E)&it=4&iv=md5(E)&it=11&iv=sha1(P);
                        // with only a phone it is ?pid=…&it=11&iv=sha1(P).
                        urlParams += "&it=11&iv=${Crypto.sha1(it)}"
                    }
                }
            }

        // * Include CCPA value
        // * Include IAB value
        RenlaRix.privacyPreferences?.let {
            // When an IAB consent string exists, the US privacy string is not sent; that string is
            // only used when the IAB value is null.
            it.iabConsentString?.let { iabConsentString ->
                urlParams += "&ct=4&cv=$iabConsentString"
            }
                ?: run {
                    // * If no IAB, check for USPrivacy string (CCPA consent)
                    it.usPrivacyConsentString?.let { usPrivacyConsentString ->
                        urlParams += "&ct=3&cv=$usPrivacyConsentString"
                    }
                }
        }

        // Everything is joined here once, so the consent pair, when present, always follows the
        // identity pairs.
        url += urlParams
        return url
    }

/**
 * Every path, including a thrown exception, posts completeAction to the UI thread with the
 * envelope or with null, so the caller's action never runs on the request thread.
 */
internal fun LiveRampIdProvider.sendApiRequest(
    url: String,
    completeAction: (envelope: String?) -> Unit
) {
    // The request runs on a new thread, and completeAction is posted to the UI thread.
    Thread {
        try {
            // A malformed URL throws here and ends in the outer catch, which completes with null.
            val urlObject = URL(url)
            val urlConnection = urlObject.openConnection() as HttpURLConnection

            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("accept", "application/json")
            // * Set origin header
            urlConnection.setRequestProperty("Origin", this.origin)

            // A failed read yields null. The error body, if any, is logged along with the status
            // code.
            val responseBody = try {
                // use closes the reader and the stream whether or not readText throws.
                urlConnection.inputStream.use { inputStream ->
                    inputStream.bufferedReader().use {
                        it.readText()
                    }
                }
            } catch (e: Throwable) {
                // HttpURLConnection throws from inputStream for an error status such as 404, so
                // that case lands here and the server's error body is read from errorStream when
                // one exists.
                urlConnection.errorStream?.let { errorStream ->
                    errorStream.bufferedReader().use {
                        logDebug(
                            "Can't update LiveRamp envelope due to network error with status code ${urlConnection.responseCode} and message: ${it.readText()}"
                        )
                    }
                }
                    ?: run {
                        // With no error stream there is no response body at all, as after a failed
                        // connection, so only the exception message is logged.
                        logDebug("Can't update LiveRamp envelope due to network error: ${e.message}")
                    }
                null
            }
            // After a failed connection, reading the status here throws as well, so that case also
            // reaches the outer catch and completes with null.
            val responseStatusCode = urlConnection.responseCode
            logDebug("Received LiveRamp envelope: $responseBody with status code: $responseStatusCode")

            if (responseBody != null) {
                // A body with no envelope completes with null, like a failed read.
                val envelopeString = getEnvelopeFromJson(responseBody)
                ExtendedUserIdService.runOnUiThread {
                    completeAction(envelopeString)
                }
            } else {
                ExtendedUserIdService.runOnUiThread {
                    completeAction(null)
                }
            }
        } catch (t: Throwable) {
            // The provider itself is passed as the source of the logged exception.
            StabilityHelper.logException(
                this,
                t
            )
            ExtendedUserIdService.runOnUiThread {
                completeAction(null)
            }
        }
    }.start()
}

/**
 * Blank input, invalid JSON or a missing "envelope" key all give null. Parse errors are logged,
 * not thrown.
 */
private fun getEnvelopeFromJson(jsonString: String): String? {
    // The returns inside try return from the whole function, not just from the try block.
    return try {
        if (jsonString.isBlank()) {
            return null
        }
        val jsonObject = JSONObject(jsonString)
        // Checked first so that a missing key gives null rather than an exception from getString.
        if (!jsonObject.has("envelope")) {
            return null
        }
        jsonObject.getString("envelope")
    } catch (t: Throwable) {
        StabilityHelper.logException(
            "getEnvelopeFromJson",
            t
        )
        null
    }
}
