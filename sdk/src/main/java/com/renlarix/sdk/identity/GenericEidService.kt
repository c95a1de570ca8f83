/*
 * Keeps partner EIDs in an in-memory map that is filled once from a pluggable EidValueDataStore
 * and written through on every change. initialize must run first to bring in persisted values;
 * setEidValue updates the map and the store together, while the getters read only the map. The
 * default store keeps a set of partner names under one preferences key and each value under a
 * prefixed per-partner key. Reads fall back to null or empty results when an exception is handled.
 */
package com.renlarix.sdk.identity

import android.content.SharedPreferences
import android.net.Uri
import com.renlarix.sdk.exception.gracefullyHandleException
import com.renlarix.sdk.exception.handleExceptions
import com.renlarix.sdk.exception.withErrorFallback

/**
 * Stores EIDs for arbitrary partners as key/value pairs and returns them
 * in an URL encoded format.
 */
class GenericEidService(
    private val dataStore: EidValueDataStore = EidValuePrefsDataStore
) {
    /**
     * Source for every getter; it holds loaded values plus those set in this session.
     */
    private val eidValues = mutableMapOf<String, String>()
    private var initialized = false

    fun initialize() {
        // Repeat calls return early, so stored values are merged only once; clear does not reset
        // initialized, so a later initialize will not reload.
        if (initialized) {
            return
        }
        eidValues.putAll(dataStore.loadAllEidValues())
        initialized = true
    }

    /**
     * Stores an EID for a partner ID
     * @param partner the partner to store the EID for
     * @param value The EID to store. Set this to null or empty to delete the EID for the provided partner
     */
    fun setEidValue(partner: String, value: String?) {
        handleExceptions {
            // A null or empty value deletes the partner from both map and store, so
            // setEidValue("x", "") removes x.
            if (value.isNullOrEmpty()) {
                eidValues.remove(partner)
                dataStore.clearEidValue(partner)
            } else {
                eidValues[partner] = value
                dataStore.storeEidValue(partner, value)
            }
        }
    }

    fun getEidId(partner: String): String? {
        return gracefullyHandleException {
            eidValues[partner]
        }.withErrorFallback { null }
    }

    fun getAllUrlEncodedEidValues(): Map<String, String> {
        return gracefullyHandleException {
            eidValues
                .map {
                    // Key and value are both encoded, so partner "a b" with value "c&d" comes back
                    // as "a%20b" to "c%26d".
                    Uri.encode(it.key) to Uri.encode(it.value)
                }
                .toMap()
        }.withErrorFallback { emptyMap() }
    }

    /**
     * Clears all stored EIDs in memory
     */
    internal fun clear() {
        // Only memory is emptied; the data store keeps its entries.
        eidValues.clear()
    }

    private object EidValuePrefsDataStore : EidValueDataStore {
        private const val PREFS_EID_PARTNERS_LIST_KEY = "eid_vendors"
        private const val PREFS_EID_PARTNER_KEY_PREFIX = "eid_"

        override fun storeEidValue(partner: String, value: String) {
            handleExceptions {
                sharedPrefs?.let { prefs ->
                    prefs.edit()?.let { prefsEditor ->
                        val allEidProviders = getAllEidPartners(prefs).toMutableSet()
                        // The partner list is edited as a copy because the set returned by
                        // getStringSet must not be changed in place; adding a partner already
                        // listed leaves the list unchanged.
                        allEidProviders.add(partner)
                        prefsEditor.putStringSet(PREFS_EID_PARTNERS_LIST_KEY, allEidProviders)
                        prefsEditor.putString(getPartnerKeyForPrefs(partner), value)
                        // commit writes synchronously, and the list and the value go out in the
                        // same edit.
                        prefsEditor.commit()
                    }
                }
            }
        }

        override fun clearEidValue(partner: String) {
            handleExceptions {
                sharedPrefs?.let { prefs ->
                    prefs.edit()?.let { prefsEditor ->
                        val allEidProviders = getAllEidPartners(prefs).toMutableSet()
                        // Removing a partner that is not listed leaves the list as it was.
                        allEidProviders.remove(partner)
                        prefsEditor.putStringSet(PREFS_EID_PARTNERS_LIST_KEY, allEidProviders)
                        prefsEditor.remove(getPartnerKeyForPrefs(partner))
                        prefsEditor.commit()
                    }
                }
            }
        }

        override fun loadAllEidValues(): Map<String, String> {
            return gracefullyHandleException {
                sharedPrefs?.let { prefs ->
                    getAllEidPartners(prefs).associate { partner ->
                        partner to prefs.getString(getPartnerKeyForPrefs(partner), null)
                    }.filter {
                        // Partners listed without a stored string are dropped, so the !! below
                        // cannot fail.
                        it.value != null
                    }.mapValues {
                        it.value!!
                    }
                } ?: emptyMap()
            }.withErrorFallback { emptyMap() }
        }

        private fun getAllEidPartners(prefs: SharedPreferences): Set<String> {
            // Falls back to an empty set when the list key was never written.
            return prefs.getStringSet(PREFS_EID_PARTNERS_LIST_KEY, emptySet()) ?: emptySet()
        }

        private fun getPartnerKeyForPrefs(partner: String): String {
            // For example, partner "abc" is stored under "eid_abc".
            return PREFS_EID_PARTNER_KEY_PREFIX + partner
        }
    }

    interface EidValueDataStore {
        fun storeEidValue(partner: String, value: String)
        fun clearEidValue(partner: String)
        fun loadAllEidValues(): Map<String, String>
    }
}
