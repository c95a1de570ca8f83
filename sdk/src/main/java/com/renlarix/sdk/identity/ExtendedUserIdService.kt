/*
 * Process-wide owner of the running id providers. The SDK starts them here, every signal goes to
 * each of them, and their ids are copied into outgoing bid requests.
 */
package com.renlarix.sdk.identity

import android.content.Context
import com.renlarix.sdk.utils.sdkApplicationContext
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the identity providers the SDK runs, passes them the update signals, and adds their ids
 * to bid requests.
 */
object ExtendedUserIdService {
    private val providers = CopyOnWriteArrayList<BaseProvider>()

    /** Replaces the running providers with these and starts them. */
    @JvmStatic
    fun start(context: Context, newProviders: List<BaseProvider>) {
        // Set before any provider starts, so the providers started below find it already set.
        sdkApplicationContext = context.applicationContext
        // The old providers are stopped first, so their refresh timers end before they are
        // replaced.
        providers.forEach { it.stop() }
        providers.clear()
        providers.addAll(newProviders)
        newProviders.forEach { it.start() }
    }

    @JvmStatic
    fun onSignal(signal: IdentifierUpdateSignal) {
        providers.forEach { it.onSignal(signal) }
    }

    /** Adds each provider's ids to the request as user.ext.eids. */
    @JvmStatic
    fun includeIdsToRtbRequest(requestJson: JSONObject) {
        providers.includeInRtbRequestJson(requestJson)
    }
}
