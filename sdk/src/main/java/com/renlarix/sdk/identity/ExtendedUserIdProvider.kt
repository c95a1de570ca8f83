/*
 * Defines what every id provider exposes and how its stored ids are shaped for bid requests. Each
 * provider contributes at most one ExtendedUserId entry, tagged with its sourceId and the stored
 * mode.
 */
package com.renlarix.sdk.identity

/** A source of extended user ids for the bid requests. */
interface ExtendedUserIdProvider {
    val sourceId: String
    val triggerSignals: Set<IdentifierUpdateSignal>
    val onIdentifierUpdateListener: (ExtendedUserIdProvider) -> Unit
}

/** MANAGED: the SDK fetches the id; DIRECT: the app gives it, and nothing is fetched. */
enum class ExtendedUserIdProviderMode {
    MANAGED,
    DIRECT
}

/** What may make a provider fetch its id again. */
enum class IdentifierUpdateSignal {
    SDK_INIT,
    EMAIL_CHANGED,
    PHONE_NUMBER_CHANGED,
    IFA_CHANGED,
    LMT_CHANGED,
    VENDOR_ENABLEMENT_CHANGED,
    PRIVACY_PREFS_CHANGED
}

/** The agent type of the ids: person-based, from the user's email or phone number. */
private const val PERSON_BASED_AGENT_TYPE = 3

/** The provider's stored ids, as the bid request carries them. */
internal val ExtendedUserIdProvider.extendedIds: List<ExtendedUserId>
    get() = loadExtUserIdFromPrefs()?.let { (mode, ids, _) ->
        listOf(ExtendedUserId(sourceId, mode, ids.map { UserId(it, PERSON_BASED_AGENT_TYPE) }))
    } ?: emptyList()
