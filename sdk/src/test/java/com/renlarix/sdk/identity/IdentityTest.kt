/*
 * Robolectric tests for the extended user id service and its providers. They cover fetching ids
 * over HTTP from hashed email and phone, keeping them in shared preferences, refreshing them when
 * old, holding back requests when mode or consent forbids, and writing them into bid requests as
 * user.ext.eids. Every test swaps defaultHttpClient for a stub that records each URL and answers
 * from a lambda. Providers report a finished fetch through a callback that feeds the updated
 * queue, which tests poll with a timeout because the result may arrive later. The service,
 * targeting data, settings, privacy state and HTTP client are all global, so reset restores each
 * one.
 */
package com.renlarix.sdk.identity

import android.content.Context
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.RenlaRixTargetingData
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.identity.impl.FabrickProvider
import com.renlarix.sdk.identity.impl.LiveRampIdProvider
import com.renlarix.sdk.network.client.HttpClient
import com.renlarix.sdk.network.client.HttpResponse
import com.renlarix.sdk.network.client.UrlConnectionHttpClient
import com.renlarix.sdk.network.client.defaultHttpClient
import com.renlarix.sdk.privacy.PrivacyCenter
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val requests = CopyOnWriteArrayList<String>()
    private val updated = LinkedBlockingQueue<ExtendedUserIdProvider>()

    /** Stands for the providers' hosts: answers every GET with what body makes of its URL. */
    private fun answer(body: (String) -> String) {
        // Replaces the SDK-wide client; reset puts the real one back.
        defaultHttpClient = HttpClient { url, _, _, _ ->
            requests.add(url)
            HttpResponse(200, body(url))
        }
    }

    /**
     * Gives the eids array as JSON text, or null when the service added no user object.
     */
    private fun idsInBidRequest() = JSONObject().also { ExtendedUserIdService.includeIdsToRtbRequest(it) }
        .optJSONObject("user")?.getJSONObject("ext")?.getJSONArray("eids")?.toString()

    @Before
    fun startService() = ExtendedUserIdService.start(context, emptyList())

    @After
    fun reset() {
        // Restarting with an empty list drops the providers a test registered.
        ExtendedUserIdService.start(context, emptyList())
        RenlaRixTargetingData.email = null
        RenlaRixTargetingData.phoneNumber = null
        RenlaRixSettings.advertisingId = null
        RenlaRixSettings.isLimitTrackingEnabled = false
        RenlaRix.setPrivacyPreferences(null)
        PrivacyCenter.setVendorEnabled("liveramp", true)
        defaultHttpClient = UrlConnectionHttpClient
    }

    /**
     * Each call builds a new provider for placement-7 and restarts the service with it alone, so a
     * second call sees what the first stored.
     */
    private fun liveRamp() = LiveRampIdProvider(context, { updated.add(it) }, "placement-7")
        .also { ExtendedUserIdService.start(context, listOf(it)) }

    @Test
    fun liveRampFetchesTheEnvelopeForTheHashedEmailKeepsItFreshAndRefreshesItWhenOld() {
        answer { "{\"envelope\":\"env-1\"}" }
        val provider = liveRamp()
        // Setting the email is what starts the fetch.
        RenlaRixTargetingData.email = EMAIL

        assertNotNull(updated.poll(5, TimeUnit.SECONDS))
        // The request carries three hashes of the same email, each preceded by it=4.
        assertEquals(
            "https://api.rlcdn.com/api/identity/envelope?pid=placement-7&it=4&iv=$EMAIL_SHA1&it=4&iv=$EMAIL_SHA256&it=4&iv=$EMAIL_MD5",
            requests.single(),
        )
        assertEquals("env-1", provider.userIdentifier)
        // A new provider reads the envelope back from storage without sending a second request.
        assertEquals("env-1", liveRamp().userIdentifier)

        // Setting the same email while the envelope is fresh sends nothing, so the count stays 1.
        RenlaRixTargetingData.email = EMAIL
        assertEquals(1, requests.size)

        // A stored refresh timestamp of 0 makes the envelope look old, so the next email set calls
        // the refresh endpoint with the stored envelope instead of the hashes.
        sharedPrefs!!.edit().putLong("liveramp.com_refreshTimestamp", 0L).commit()
        RenlaRixTargetingData.email = EMAIL
        assertNotNull(updated.poll(5, TimeUnit.SECONDS))
        assertEquals("https://api.rlcdn.com/api/identity/envelope/refresh?pid=placement-7&&it=19&&iv=env-1", requests[1])
    }

    @Test
    fun aChangedUserGetsItsOwnIdAtOnce() {
        // The stub answers env-A only when the URL holds the first email's hash, so the bid
        // request shows which user was fetched.
        answer { url -> "{\"envelope\":\"env-${if (Crypto.sha1(EMAIL) in url) "A" else "B"}\"}" }
        liveRamp()
        RenlaRixTargetingData.email = EMAIL
        assertNotNull(updated.poll(5, TimeUnit.SECONDS))
        assertEquals("[{\"source\":\"liveramp.com\",\"uids\":[{\"id\":\"env-A\",\"atype\":3}]}]", idsInBidRequest())

        // A different email is fetched at once instead of waiting for the old id to age, and its
        // id replaces the old one in the bid request.
        RenlaRixTargetingData.email = "other@example.com"
        assertNotNull(updated.poll(5, TimeUnit.SECONDS))
        assertTrue(requests[1].startsWith("https://api.rlcdn.com/api/identity/envelope?pid=placement-7&it=4&iv=${Crypto.sha1("other@example.com")}&"))
        assertEquals("[{\"source\":\"liveramp.com\",\"uids\":[{\"id\":\"env-B\",\"atype\":3}]}]", idsInBidRequest())
    }

    @Test
    fun fabrickWaitsForTheAdvertisingIdAndSendsTheHashedEmailAndPhone() {
        answer { "{\"fabrickId\":\"fab-1\"}" }
        ExtendedUserIdService.start(context, listOf(FabrickProvider(context, { updated.add(it) }, "key-1")))
        // With email and phone set but no advertising id yet, nothing is requested.
        RenlaRixTargetingData.email = EMAIL
        RenlaRixTargetingData.phoneNumber = PHONE
        assertTrue(requests.isEmpty())

        // The advertising id is the last thing this provider waits for; the single request carries
        // the email and phone hashes, the id with its type, and lmt=0 with limit tracking off.
        RenlaRixSettings.advertisingId = "ifa-1"
        assertNotNull(updated.poll(5, TimeUnit.SECONDS))
        assertEquals("https://fid.agkn.com/f?apiKey=key-1&e=$EMAIL_SHA1&p=$PHONE_SHA1&ia=ifa-1&ifa_type=aaid&lmt=0", requests.single())
    }

    @Test
    fun directModeLimitedUserDataOrADisabledVendorSendNothing() {
        answer { "{\"envelope\":\"env-1\"}" }
        val provider = liveRamp()
        // Each step below sets one reason to stay silent and lifts the one before: direct mode,
        // limited tracking, COPPA, then a disabled vendor; none may send a request.
        provider.mode = ExtendedUserIdProviderMode.DIRECT
        RenlaRixTargetingData.email = EMAIL

        provider.mode = ExtendedUserIdProviderMode.MANAGED
        RenlaRixSettings.isLimitTrackingEnabled = true

        RenlaRix.setPrivacyPreferences(RenlaRixPrivacyPreferences().apply { setSubjectToCoppa(true) })
        RenlaRixSettings.isLimitTrackingEnabled = false

        PrivacyCenter.setVendorEnabled("liveramp", false)
        RenlaRix.setPrivacyPreferences(null)
        assertTrue(requests.isEmpty())

        PrivacyCenter.setVendorEnabled("liveramp", true)
        // Enabling the vendor lifts the last block, and the email set earlier is fetched once.
        assertNotNull(updated.poll(5, TimeUnit.SECONDS))
        assertEquals(1, requests.size)
    }

    @Test
    fun storedIdsGoIntoTheBidRequestAsEids() {
        val liveRamp = liveRamp()
        val fabrick = FabrickProvider(context, {}, "key-1")
        ExtendedUserIdService.start(context, listOf(liveRamp, fabrick))
        val request = JSONObject("{\"id\":\"r1\",\"user\":{\"yob\":1990}}")
        // With nothing stored, the request is left exactly as it was.
        ExtendedUserIdService.includeIdsToRtbRequest(request)
        assertEquals("{\"id\":\"r1\",\"user\":{\"yob\":1990}}", request.toString())

        // Stored ids go under user.ext.eids with one entry per provider, in the order the service
        // was started with, while existing user fields stay.
        liveRamp.storeExtUserIdInPrefs(ExtendedUserIdProviderMode.MANAGED, "env-1", "hash")
        fabrick.storeExtUserIdInPrefs(ExtendedUserIdProviderMode.MANAGED, "fab-1", "hash")
        ExtendedUserIdService.includeIdsToRtbRequest(request)

        val user = request.getJSONObject("user")
        assertEquals(1990, user.getInt("yob"))
        assertEquals(
            "[{\"source\":\"liveramp.com\",\"uids\":[{\"id\":\"env-1\",\"atype\":3}]}," +
                "{\"source\":\"fabrick\",\"uids\":[{\"id\":\"fab-1\",\"atype\":3}]}]",
            user.getJSONObject("ext").getJSONArray("eids").toString(),
        )
    }

    @Test
    fun genericEidsPersistAcrossInstancesAndAreUrlEncoded() {
        // Values persist across instances, so a new service sees what an earlier one set once it
        // is initialized.
        GenericEidService().apply {
            initialize()
            setEidValue("partner a", "v 1&2")
            setEidValue("p2", "x")
        }
        val second = GenericEidService().apply { initialize() }
        assertEquals("v 1&2", second.getEidId("partner a"))
        // Keys and values come back percent-encoded: a space becomes %20 and & becomes %26.
        assertEquals(mapOf("partner%20a" to "v%201%262", "p2" to "x"), second.getAllUrlEncodedEidValues())

        // Setting null removes the key for later instances too.
        second.setEidValue("p2", null)
        assertNull(GenericEidService().apply { initialize() }.getEidId("p2"))
    }

    private companion object {
        const val EMAIL = "user@example.com"
        const val EMAIL_SHA1 = "63a710569261a24b3766275b7000ce8d7b32e2f7"
        const val EMAIL_SHA256 = "b4c9a289323b21a01c3e940f150eb9b8c542587f1abfd8f0e1cc1ffc5e475514"
        const val EMAIL_MD5 = "b58996c504c5638798eb6b511e6f49af"
        const val PHONE = "+15550100"
        const val PHONE_SHA1 = "5efc8e6f50d4812076a9b9baefce1bf23b63b953"
    }
}
