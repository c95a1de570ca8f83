/*
 * Keeps each extended user-id provider's identifiers, mode, params hash and timestamps in one
 * preferences store, with every key prefixed by the provider's sourceId. Storing writes five keys
 * and commits synchronously, clearing removes those same five, and loading returns null unless a
 * non-empty id set exists. The refresh timestamp written on store decides identifierIsOutdated.
 * The preference helpers skip their work or return null when the factory yields an ErrorResult, so
 * identifierIsOutdated then reports true.
 */
package com.renlarix.sdk.identity

import android.content.SharedPreferences
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.utils.getSharedPrefsFactory

private val sharedPrefsF = getSharedPrefsFactory()("mf_ext_uis")

fun getSharedPrefs(): SharedPreferences? {
    return when (val result = sharedPrefsF()) {
        is SuccessResult -> result.value
        is ErrorResult -> null
    }
}

internal fun ExtendedUserIdProvider.storeExtUserIdInPrefs(
    providerMode: ExtendedUserIdProviderMode,
    identifier: String,
    paramsHash: String
) {
    // Wraps the single identifier in a one-element list.
    return storeExtUserIdInPrefs(providerMode, listOf(identifier), paramsHash)
}

internal fun ExtendedUserIdProvider.storeExtUserIdInPrefs(
    providerMode: ExtendedUserIdProviderMode,
    identifiers: List<String>,
    paramsHash: String
) {
    logDebug("Store UserId value for a $sourceId provider in a $providerMode Mode. UserId value: ${identifiers.firstOrNull()}")
    getSharedPrefs()?.edit()?.apply {
        putBoolean("${sourceId}_mode_MANAGED", providerMode == ExtendedUserIdProviderMode.MANAGED)
        putLong("${sourceId}_timestamp", System.currentTimeMillis())
        // Stored as a set, so duplicates are dropped and the order read back by load may differ
        // from the input order.
        putStringSet("${sourceId}_ids", identifiers.toSet())
        putString("${sourceId}_paramsHash", paramsHash)
        putLong("${sourceId}_refreshTimestamp", System.currentTimeMillis())
        commit()
    }
}

internal fun ExtendedUserIdProvider.clearExtUserIdFromPrefs(): SharedPreferences.Editor? {
    return getSharedPrefs()?.edit()?.apply {
        logDebug("Clear stored UserId values for a $sourceId provider")
        remove("${sourceId}_timestamp")
        remove("${sourceId}_mode_MANAGED")
        remove("${sourceId}_ids")
        remove("${sourceId}_paramsHash")
        remove("${sourceId}_refreshTimestamp")
        commit()
    }
}

internal fun ExtendedUserIdProvider.loadExtUserIdFromPrefs(): Triple<ExtendedUserIdProviderMode, List<String>, String>? {
    logDebug("Try to load stored UserId values for a $sourceId provider")
    getSharedPrefs()?.apply {
        if (!contains("${sourceId}_ids")) return null
        // A missing mode key counts as MANAGED.
        val mode = if (getBoolean("${sourceId}_mode_MANAGED", true)) {
            ExtendedUserIdProviderMode.MANAGED
        } else {
            ExtendedUserIdProviderMode.DIRECT
        }
        val ids = getStringSet("${sourceId}_ids", emptySet())?.toList() ?: emptyList()
        if (ids.isEmpty()) return null
        // A missing hash loads as an empty string.
        val paramsHash = getString("${sourceId}_paramsHash", "") ?: ""
        return Triple(mode, ids, paramsHash)
    }
    return null
}

internal fun ExtendedUserIdProvider.loadRefreshIdentifierTimestampFromPrefs(): Long? {
    // The -1 default marks "never stored" and becomes null.
    return getSharedPrefs()?.getLong("${sourceId}_refreshTimestamp", -1L)
        ?.takeIf { it != -1L }
}

internal fun ExtendedUserIdProvider.identifierIsOutdated(thresholdMillis: Long): Boolean {
    val identifierTimestamp = loadRefreshIdentifierTimestampFromPrefs() ?: return true
    // Strictly greater: with threshold 3600000 and a refresh at T, the id is outdated at T+3600001
    // but not at T+3600000.
    return System.currentTimeMillis() - thresholdMillis > identifierTimestamp
}

internal fun ExtendedUserIdProvider.hasAtLeastOneTriggerSignal(signalsToCheck: Set<IdentifierUpdateSignal>): Boolean {
    // True when the provider shares any signal with the checked set.
    return triggerSignals.intersect(signalsToCheck).isNotEmpty()
}

internal fun ExtendedUserIdProvider.onIdentifierUpdated() {
    onIdentifierUpdateListener(this)
}
