/*
 * Shared refresh logic for extended user id providers. start loads the stored id and schedules a
 * timer on the main handler that reposts itself. Each timer tick and each trigger signal calls
 * refreshIdentifier, which may run the subclass's request flow on a background thread. A fetched
 * id is saved with the mode and a hash of the request params, becomes userIdentifier, and
 * onIdentifierUpdated is called. stop only cancels the timer.
 */
package com.renlarix.sdk.identity

import android.content.Context
import com.renlarix.sdk.Utils
import com.renlarix.sdk.concurrency.safelyRunOnBgThread
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.rx.Flow
import org.json.JSONObject

/**
 * A provider that fetches its id from its vendor when a trigger signal comes or its refresh timer
 * fires, stores it, and tells its listener.
 */
abstract class BaseProvider : ExtendedUserIdProvider {
    abstract val TAG: String
    abstract val providerType: com.renlarix.sdk.identity.api.ExtendedUidProvider
    abstract val context: Context
    abstract val serverResponseJsonParamName: String
    abstract val httpParamName: String
    abstract val refreshTimerDelayMillis: Long
    abstract val refreshThresholdMillis: Long

    var mode: ExtendedUserIdProviderMode = ExtendedUserIdProviderMode.MANAGED

    /** The current id, stored or fetched. */
    var userIdentifier: String? = null
        protected set

    /**
     * Refreshes, then reposts itself, so it repeats every refreshTimerDelayMillis until stop
     * removes it. The first run comes one delay after start, not at once.
     */
    private val refreshTimer = object : Runnable {
        override fun run() {
            refreshIdentifier()
            Utils.getHandler().postDelayed(this, refreshTimerDelayMillis)
        }
    }

    abstract fun isAllowedToSendRequest(): Boolean

    abstract fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>>

    abstract fun identifierRequestUrl(params: List<String>): String

    abstract fun getFreshRequestParams(): List<String>

    /** Loads the stored id and starts the refresh timer. */
    fun start() {
        // The first stored id becomes the current one; when nothing is stored, userIdentifier
        // keeps its value.
        loadExtUserIdFromPrefs()?.let { (_, ids, _) -> userIdentifier = ids.first() }
        Utils.getHandler().postDelayed(refreshTimer, refreshTimerDelayMillis)
    }

    fun stop() {
        Utils.getHandler().removeCallbacks(refreshTimer)
    }

    fun onSignal(signal: IdentifierUpdateSignal) {
        if (hasAtLeastOneTriggerSignal(setOf(signal))) refreshIdentifier()
    }

    /**
     * Fetches the id on a background thread, unless not allowed or the stored one is fresh. A
     * stored id fetched for other params (another user) is cleared and fetched anew at once.
     */
    fun refreshIdentifier() {
        if (!isAllowedToSendRequest()) return
        val params = getFreshRequestParams()
        val storedParamsHash = loadExtUserIdFromPrefs()?.third
        // Example: the stored hash was made from one email and the params now hold another, so the
        // hashes differ; the stored id is dropped and the freshness check is skipped. With no
        // stored hash, freshness alone decides.
        if (storedParamsHash != null && storedParamsHash != paramsHash(params)) {
            clearExtUserIdFromPrefs()
            userIdentifier = null
        } else if (!identifierIsOutdated(refreshThresholdMillis)) {
            return
        }
        // The flow is collected off the main thread. A failed request or a missing id is only
        // logged and leaves the current id as it was.
        safelyRunOnBgThread {
            apiRequestFlow(params).collect { result ->
                when (result) {
                    is ErrorResult -> logDebug("$TAG request failed: ${result.value}")
                    is SuccessResult -> when (val identifier = result.value) {
                        is ErrorResult -> logDebug("$TAG got no identifier: ${identifier.value}")
                        is SuccessResult -> onIdentifierFetched(identifier.value, params)
                    }
                }
            }
        }
    }

    private fun onIdentifierFetched(identifier: String, params: List<String>) {
        storeExtUserIdInPrefs(mode, identifier, paramsHash(params))
        userIdentifier = identifier
        onIdentifierUpdated()
    }

    /**
     * The params are joined with '&' and hashed with SHA-256, and only this hash is passed to
     * storage.
     */
    private fun paramsHash(params: List<String>) = Crypto.sha256(params.joinToString("&"))
}

/** A vendor's answer that holds no id. */
class IdentifierParsingError(val message: String?) : BaseError() {
    override fun toString() = "IdentifierParsingError($message)"
}

/** The id in the vendor's JSON answer, under the provider's response field. */
fun BaseProvider.getIdentifierFromJson(json: String): Either<BaseError, String> =
    try {
        // optString gives an empty string for a missing key, so a missing and an empty field both
        // count as no id. Malformed JSON lands in the catch.
        val identifier = JSONObject(json).optString(serverResponseJsonParamName)
        if (identifier.isEmpty()) ErrorResult(IdentifierParsingError("no $serverResponseJsonParamName")) else SuccessResult(identifier)
    } catch (e: Exception) {
        ErrorResult(IdentifierParsingError(e.message))
    }
