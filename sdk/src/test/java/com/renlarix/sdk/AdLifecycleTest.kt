/*
 * Drives the SDK end to end under Robolectric against a local PixelServer that answers config,
 * bid, HTTP ad, video and pixel requests and records hits and request bodies. Each test starts
 * from an uninitialised SDK with the default config route and a registered video, then calls init
 * and the public ad APIs. Listener callbacks are written into events as short tags that the
 * assertions compare. Network work runs off the main thread, so await polls a condition while
 * idling the paused main looper, and idleFor advances that looper's clock to run animations,
 * delayed closes and expiry timers. Process-wide settings that a test changes are reset after it.
 */
package com.renlarix.sdk

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlarix.sdk.PixelServer.Answer
import com.renlarix.sdk.ad.rendering.FloatingContainer
import com.renlarix.sdk.component.AdmParser
import com.renlarix.sdk.component.ParsedAdMarkup
import com.renlarix.sdk.component.ParsingAbility
import com.renlarix.sdk.component.ParsingError
import com.renlarix.sdk.http.HttpErrorResponse
import com.renlarix.sdk.identity.ExtendedUserIdProviderMode
import com.renlarix.sdk.identity.impl.LiveRampIdProvider
import com.renlarix.sdk.identity.storeExtUserIdInPrefs
import com.renlarix.sdk.internal.HttpPlacement
import com.renlarix.sdk.internal.RtbPlacement
import com.renlarix.sdk.internal.UnknownPlacement
import com.renlarix.sdk.internal.repository.AdLoadingConfig
import com.renlarix.sdk.internal.repository.AdRepositoryResponse
import com.renlarix.sdk.internal.repository.BiddingAdRepositoryResponse
import com.renlarix.sdk.mraid.RecordingShadowWebView
import com.renlarix.sdk.network.client.HttpClient
import com.renlarix.sdk.network.client.HttpResponse
import com.renlarix.sdk.network.client.UrlConnectionHttpClient
import com.renlarix.sdk.network.client.defaultHttpClient
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences
import com.renlarix.sdk.telemetry.TelemetryAgent
import com.renlarix.sdk.telemetry.toGzipByteArray
import com.renlarix.videoplayer.VideoPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * RecordingShadowWebView replaces WebView behaviour so tests can read which web views loaded and
 * which scripts they were sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class AdLifecycleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PixelServer()
    /**
     * Callbacks may arrive on other threads while the test thread reads, hence a copy-on-write
     * list; entries look like "loaded" or "error:AD_LOAD_ERROR".
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Read through a getter each time, so it always shadows the current main looper; Robolectric
     * keeps that looper paused until a test calls idle or idleFor.
     */
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private val videoUrl = server.url("/video.mp4")

    /** RenlaRix keeps its state for the process: each test starts from an SDK that was never initialised. */
    @Before
    fun freshSdk() {
        // initialized, placements and queuedAdLoadRequests are static, hence the null receiver;
        // without this reset a test would inherit the SDK state of an earlier one.
        RenlaRix::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // Each of these fields may be a map or a collection, and both kinds are emptied in place.
        for (name in listOf("placements", "queuedAdLoadRequests")) {
            val field = RenlaRix::class.java.getDeclaredField(name).apply { isAccessible = true }
            when (val value = field.get(null)) {
                is MutableMap<*, *> -> value.clear()
                is MutableCollection<*> -> value.clear()
            }
        }
        // Every test points the config download at the local server, whose default answer is the
        // config below.
        RenlaRixSettings.sdkConfigUrl = server.url("/config")
        server.answer("/config") { Answer(200, config()) }
        // Registers the video URL with the shadowed MediaPlayer as a 4000 ms clip that prepares
        // without delay, so VideoPlayer.load can prepare the VAST media file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), ShadowMediaPlayer.MediaInfo(4000, 0))
    }

    @After
    fun stop() {
        // Settings and the HTTP client are process-wide, so changes made by a test are undone
        // here.
        RenlaRixSettings.isExpiredAdReloading = false
        RenlaRixSettings.advertisingId = null
        RenlaRix.setPrivacyPreferences(null)
        defaultHttpClient = UrlConnectionHttpClient
        server.close()
    }

    /**
     * Each pair gives a path on the local server and the media types that endpoint bids for; every
     * endpoint uses the placement id as tagid.
     */
    private fun rtbPlacement(id: String, vararg endpoints: Pair<String, List<String>>) = JSONObject()
        .put("id", id)
        .put("protocol", "openrtb")
        .put("openrtb", JSONObject().put("endpoints", JSONArray(endpoints.map { (path, mediaTypes) ->
            JSONObject().put("url", server.url(path)).put("tagid", id).put("media_types", JSONArray(mediaTypes))
        })))

    /**
     * Three placements: flex-1 with a banner-and-video endpoint and a video-only one, pulltab-1
     * with a banner endpoint, and http-1 whose URL template keeps its macros literal through the
     * escaped dollar signs so the SDK fills them. The identity block defaults to one provider with
     * placement id lr-1.
     */
    private fun config(identity: JSONObject = JSONObject().put("liveramp", JSONObject().put("placement_id", "lr-1"))) = JSONObject()
        .put("ip", "127.0.0.1")
        .put("identity", identity)
        .put("placements", JSONArray()
            .put(rtbPlacement("flex-1", "/rtb/a" to listOf("banner", "video"), "/rtb/b" to listOf("video")))
            .put(rtbPlacement("pulltab-1", "/rtb/pulltab" to listOf("banner")))
            .put(JSONObject().put("id", "http-1").put("protocol", "http").put("http", JSONObject()
                .put("url", server.url("/http") + "?tag=\${imp.tagid}&bundle=\${app.bundle}&ifa=\${device.ifa}&sizes=\${imp.banner.sizes}&ua=\${device.ua}")
                .put("query", JSONArray()))))
        .toString()

    /**
     * One inline linear of 4 seconds with a click-through to /landing and a single mp4 file, which
     * VideoPlayer.load picks since video/mp4 is a playable type.
     */
    private val vast = """
        <VAST version="3.0"><Ad id="v"><InLine><AdSystem>t</AdSystem><AdTitle>t</AdTitle>
          <Creatives><Creative><Linear><Duration>00:00:04</Duration>
            <VideoClicks><ClickThrough>${server.url("/landing")}</ClickThrough></VideoClicks>
            <MediaFiles><MediaFile type="video/mp4">$videoUrl</MediaFile></MediaFiles>
          </Linear></Creative></Creatives></InLine></Ad></VAST>
    """.trimIndent()

    /**
     * One seat with one bid at the given price; the width of 200 sets the thumbnail position that
     * the flex test checks, and ext.rx carries the cache, render and click pixel URLs that tests
     * wait for on the server.
     */
    private fun bid(price: Double, adm: String) = Answer(200, JSONObject().put("id", "response").put("seatbid", JSONArray().put(
        JSONObject().put("seat", "rx").put("bid", JSONArray().put(JSONObject()
            .put("id", "bid-$price").put("impid", "1").put("price", price).put("adm", adm).put("w", 200).put("h", 112)
            .put("ext", JSONObject().put("rx", JSONObject()
                .put("cache_event", server.url("/px/cache"))
                .put("render_event", server.url("/px/render"))
                .put("sdk_click_event", server.url("/px/click")))))))).toString())

    /**
     * Polls for up to 10 seconds, running the main looper's due tasks each round so posted
     * callbacks happen, and sleeping 10 ms so server and network threads make progress; a timeout
     * fails with the name given.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            mainLooper.idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns "success" or the message passed to onInitError, waiting until one of the two
     * callbacks has run.
     */
    private fun init(appKey: String = "12_34"): String {
        var result: String? = null
        RenlaRix.init(app, appKey, object : RenlaRix.SdkInitListener {
            override fun onInitSuccess() {
                result = "success"
            }

            override fun onInitError(error: HttpErrorResponse) {
                result = error.errorMessage
            }
        })
        await("init") { result != null }
        return result!!
    }

    /** Writes down the events every ad type reports. */
    private open inner class RecordingAdListener : BaseAdListener {
        override fun onAdLoaded() { events.add("loaded") }
        override fun onAdNotFilled() { events.add("notFilled") }
        override fun onAdRendered() { events.add("rendered") }
        override fun onAdClicked() { events.add("clicked") }
        override fun onAdExpired() { events.add("expired") }
        override fun onAdError(adError: AdError) { events.add("error:$adError") }
        fun onAdClosed() { events.add("closed") }
    }

    /**
     * Creates a flex ad whose listener also records each state change as "state:" plus the state
     * name.
     */
    private fun flexAd(context: android.content.Context, placementId: String = "flex-1") = RenlaRixFlexAd(context, placementId).apply {
        setListener(object : RecordingAdListener(), RenlaRixFlexAd.Listener {
            override fun onStateChange(renderState: RenlaRixFlexAd.AdState) { events.add("state:$renderState") }
        })
    }

    /**
     * Searches depth first, the view itself before its children, and returns the first view of the
     * given type that the predicate accepts.
     */
    private fun <T : View> View.find(type: Class<T>, predicate: (T) -> Boolean = { true }): T? {
        if (type.isInstance(this) && predicate(type.cast(this)!!)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, predicate)?.let { return it }
        return null
    }

    /** Finishes the page of the MRAID ad that began to load after webViewsBefore pages had. */
    private fun finishAdPage(webViewsBefore: Int): RecordingShadowWebView {
        // The shadow lists every web view that loaded, so a count taken before the load tells
        // which one is new.
        await("the ad page") { RecordingShadowWebView.loadedWebViews.size > webViewsBefore }
        val webView = RecordingShadowWebView.loadedWebViews.last()
        val shadow = Shadow.extract<RecordingShadowWebView>(webView)
        // Robolectric loads no real page, so the client is told by hand that the page finished.
        shadow.webViewClient.onPageFinished(webView, "https://sdk-webview.example")
        return shadow
    }

    /** Takes every markup and hands it to onParse. */
    private fun admParser(onParse: (String) -> Unit) = object : AdmParser {
        // Claims every markup and answers at once with an empty parsed markup and no error.
        override fun getParsingAbility(adm: String) = ParsingAbility.CAPABLE
        override fun parse(adm: String, callback: (ParsedAdMarkup?, ParsingError?) -> Unit) {
            onParse(adm)
            callback(object : ParsedAdMarkup {}, null)
        }
    }

    /**
     * setup takes the activity through create, start and resume, so ads can attach to a live
     * window.
     */
    private fun resumedActivity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun initWithAGoodKeyLoadsThePlacementsOfTheConfig() {
        assertEquals("success", init("12_34"))
        // The app key 12_34 reaches the config request as pub_id 12 and app_id 34, together with
        // the bundle and the SDK version.
        assertTrue(server.hits.any { it.startsWith("/config?pub_id=12&app_id=34&bundle=${app.packageName}&sdk_ver=") })
        assertTrue(RenlaRix.getPlacement("flex-1") is RtbPlacement)
        assertTrue(RenlaRix.getPlacement("http-1") is HttpPlacement)
        // An id missing from the config still resolves, to UnknownPlacement rather than null.
        assertTrue(RenlaRix.getPlacement("unknown") is UnknownPlacement)
    }

    @Test
    fun failedInitsSayWhy() {
        // A key that is not in the publisher-and-app form fails with its own message.
        assertEquals("SDK Initialization Failed: Please check that you are using a valid app/publisher ID, or a valid app key.", init("not-a-key"))

        server.answer("/config") { Answer(403, "forbidden") }
        assertEquals("SDK Initialization Failed: This app is forbidden from displaying ads, please contact your RenlaRix account manager.", init())

        server.answer("/config") { Answer(412, "unsupported country") }
        assertTrue(init().startsWith("Could not initialize because the request is from an unsupported country."))

        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused and init reports no network.
        val closedPort = ServerSocket(0).use { it.localPort }
        RenlaRixSettings.sdkConfigUrl = "http://127.0.0.1:$closedPort/config"
        assertEquals("SDK Initialization Failed: No Network Connection", init())

        RenlaRixSettings.sdkConfigUrl = server.url("/config")
        // The answer is delayed one second past INIT_TIMEOUT_MS, so init gives up first.
        server.answer("/config") { Answer(200, config(), delayMillis = RenlaRix.INIT_TIMEOUT_MS + 1000L) }
        assertEquals("SDK Initialization Failed: Network Connection Timeout", init())
        // After only failed inits, no placements are known.
        assertNull(RenlaRix.getPlacement("flex-1"))
    }

    @Test
    fun aLoadAskedBeforeInitRunsAfterIt() {
        server.answer("/rtb/b") { bid(2.0, vast) }
        val flex = flexAd(app)
        flex.loadAd()
        mainLooper.idle()
        // Before init the load is only queued: no callback and no bid request yet.
        assertTrue(events.isEmpty())
        assertFalse(server.hits.any { it.startsWith("/rtb") })

        assertEquals("success", init())
        await("the queued load") { "loaded" in events }
    }

    @Test
    fun loadsOfAnUnknownPlacementFailOnceBeforeAndAfterInitAndMayBeTriedAgain() {
        val activity = resumedActivity()
        val flex = flexAd(app, "unknown")
        val pullTab = RenlaRixPullTabAd(activity, "unknown").apply {
            setListener(object : RecordingAdListener(), RenlaRixPullTabAd.Listener {
                override fun onAdPulled() {}
            })
        }
        flex.loadAd()
        pullTab.loadAd()
        mainLooper.idle()
        assertEquals("success", init())
        // Both queued loads get an answer once init succeeds.
        await("the queued loads") { events.size == 2 }

        flex.loadAd()
        pullTab.loadAd()
        await("the loads after init") { events.size == 4 }
        mainLooper.idle()
        // Each of the four loads, queued or made after init, failed exactly once, with
        // AD_LOAD_ERROR.
        assertEquals(List(4) { "error:AD_LOAD_ERROR" }, events)

        // At the repository level the unknown placement reports error code 2 before loadAd
        // returns, as the assertion right after it expects.
        AdParserAdRepository("unknown", app, TelemetryAgent(null), AdLoadingConfig("unknown", 320, 50, null), admParser {})
            .loadAd({ events.add("parsed") }, { events.add("error:$it") })
        assertEquals("error:2", events.last())
    }

    @Test
    fun adsWhoseControllerWasNeverMadeAreNeitherLoadedNorLoading() {
        // Built with the extra true argument and never loaded, both ads report no load state and
        // no winning bid.
        val flex = RenlaRixFlexAd(app, "flex-1", true)
        val pullTab = RenlaRixPullTabAd(resumedActivity(), "pulltab-1", true)
        assertFalse(flex.isLoaded || flex.isLoading || flex.isRendering)
        assertNull(flex.winningBidInfo)
        assertFalse(pullTab.isLoaded || pullTab.isLoading)
    }

    @Test
    fun theHighestBidOfTheAuctionWinsAndNoBidIsNoFill() {
        init()
        // Stores the extended user id env-1 for the configured identity provider, which the bid
        // request must carry in user.ext.eids.
        LiveRampIdProvider(app, {}, "lr-1").storeExtUserIdInPrefs(ExtendedUserIdProviderMode.MANAGED, "env-1", "hash")
        server.answer("/rtb/a") { bid(1.5, vast) }
        server.answer("/rtb/b") { bid(2.5, vast) }
        val flex = flexAd(app)
        flex.loadAd()
        await("the auction") { "loaded" in events }
        // /rtb/a bids 1.5 and /rtb/b bids 2.5, so 2.5 wins.
        assertEquals(2.5f, flex.winningBidInfo!!.price)

        val bannerAndVideo = JSONObject(server.bodies["/rtb/a"]!!.decodeToString())
        val imp = bannerAndVideo.getJSONArray("imp").getJSONObject(0)
        assertEquals("flex-1", imp.getString("tagid"))
        // Each endpoint's imp follows its media types: /rtb/a asks for banner and video, /rtb/b
        // for video only.
        assertTrue(imp.has("banner") && imp.has("video"))
        assertFalse(JSONObject(server.bodies["/rtb/b"]!!.decodeToString()).getJSONArray("imp").getJSONObject(0).has("banner"))
        val eid = bannerAndVideo.getJSONObject("user").getJSONObject("ext").getJSONArray("eids").getJSONObject(0)
        assertEquals("liveramp.com", eid.getString("source"))
        assertEquals("env-1", eid.getJSONArray("uids").getJSONObject(0).getString("id"))

        // A 204 from every endpoint means no bid at all, which ends in notFilled rather than an
        // error.
        server.answer("/rtb/a") { Answer(204, "") }
        server.answer("/rtb/b") { Answer(204, "") }
        flexAd(app).loadAd()
        await("no fill") { "notFilled" in events }
    }

    @Test
    fun anHttpPlacementFillsItsUrlTemplateAndWrapsMraidMarkup() {
        init()
        RenlaRixSettings.advertisingId = "ifa-1"
        RenlaRixSettings.userAgent = "Mozilla/5.0 (Linux; Android 15)"
        // The HTTP placement returns bare script text, which reaches the parser wrapped in a
        // script element.
        server.answer("/http") { Answer(200, "document.write('ad')") }
        var parsedAdm: String? = null
        AdParserAdRepository("http-1", app, TelemetryAgent(null), AdLoadingConfig("http-1", 320, 50, null), admParser { parsedAdm = it })
            .loadAd({ events.add("parsed") }, { events.add("error:$it") })
        await("the HTTP ad") { "parsed" in events }
        assertEquals("<script>document.write('ad')</script>", parsedAdm)
        // The template's macros are filled from the placement id, the bundle, the advertising id,
        // the 320 x 50 size of the loading config and the percent-encoded user agent.
        assertTrue(server.hits.contains("/http?tag=http-1&bundle=${app.packageName}&ifa=ifa-1&sizes=320x50&ua=Mozilla%2F5.0%20(Linux%3B%20Android%2015)"))
    }

    @Test
    fun withNoAdvertisingIdFromTheAppInitSetsNoneAndHttpRtbAndFabrickRequestsGoOut() {
        val fabrickRequests = CopyOnWriteArrayList<String>()
        // Replaces the process-wide HTTP client so the identity request goes nowhere and its URL
        // is kept; stop restores UrlConnectionHttpClient.
        defaultHttpClient = HttpClient { url, _, _, _ ->
            fabrickRequests.add(url)
            HttpResponse(200, "{\"fabrickId\":\"fab-1\"}")
        }
        // This config names a different identity provider with an API key, which init uses for
        // that request.
        server.answer("/config") { Answer(200, config(JSONObject().put("fabrick", JSONObject().put("api_key", "key-1")))) }
        server.answer("/http") { Answer(200, "<div>ad</div>") }
        init()
        await("the Fabrick request") { fabrickRequests.isNotEmpty() }
        assertEquals(listOf("https://fid.agkn.com/f?apiKey=key-1&"), fabrickRequests)

        val activity = resumedActivity()
        val flex = flexAd(activity, "http-1")
        val webViewsBefore = RecordingShadowWebView.loadedWebViews.size
        flex.loadAd()
        finishAdPage(webViewsBefore)
        // With no advertising id, the ifa macro becomes empty.
        assertTrue(server.hits.any { it.startsWith("/http?tag=http-1&bundle=${app.packageName}&ifa=&sizes=320x50&ua=") })
        await("loaded") { "loaded" in events }
        flex.showAd()
        mainLooper.idle()
        assertTrue("rendered" in events)

        flexAd(app).loadAd()
        await("the bid request") { server.bodies["/rtb/a"] != null }
        val device = JSONObject(server.bodies["/rtb/a"]!!.decodeToString()).getJSONObject("device")
        // The bid request also carries an empty ifa, and lmt is 0.
        assertEquals("", device.getString("ifa"))
        assertEquals(0, device.getInt("lmt"))
    }

    @Test
    fun bidRequestsFollowTheIabConsentKeysUnlessTheAppSetsItsOwnString() {
        init()
        val iabKeys = PreferenceManager.getDefaultSharedPreferences(app)
        // Removing the last body first lets the wait below see only this load's request.
        fun consentOfTheNextBidRequest(): Pair<String, Int> {
            server.bodies.remove("/rtb/pulltab")
            RenlaRixPullTabAd(resumedActivity(), "pulltab-1").loadAd()
            await("the bid request") { server.bodies["/rtb/pulltab"] != null }
            val request = JSONObject(server.bodies["/rtb/pulltab"]!!.decodeToString())
            return request.getJSONObject("user").getJSONObject("ext").getString("consent") to
                request.getJSONObject("regs").getJSONObject("ext").getInt("gdpr")
        }

        // The consent string and gdpr flag come from the IAB TCF keys in the default shared
        // preferences, read again for each request.
        iabKeys.edit().putString("IABTCF_TCString", "t1").putInt("IABTCF_gdprApplies", 1).commit()
        assertEquals("t1" to 1, consentOfTheNextBidRequest())
        iabKeys.edit().putString("IABTCF_TCString", "t2").putInt("IABTCF_gdprApplies", 0).commit()
        assertEquals("t2" to 0, consentOfTheNextBidRequest())
        // An app-set consent string replaces the stored one, while gdpr still follows the key, 0
        // here.
        RenlaRix.setPrivacyPreferences(RenlaRixPrivacyPreferences().apply { iabConsentString = "the app's" })
        assertEquals("the app's" to 0, consentOfTheNextBidRequest())
    }

    @Test
    fun aFlexAdLoadsShowsMovesExpandsIsClickedAndClosesIntoAFreshAd() {
        init()
        server.answer("/rtb/b") { bid(2.0, vast) }
        val activity = resumedActivity()
        val flex = flexAd(activity)
        flex.loadAd()
        await("loaded") { "loaded" in events }
        // The bid's cache pixel fires once the ad loads.
        assertTrue(server.awaitHit("/px/cache"))

        flex.showAd(RenlaRixFlexAd.Position.BOTTOM_RIGHT)
        mainLooper.idle()
        assertTrue("rendered" in events)
        assertTrue(server.awaitHit("/px/render"))
        val thumbnail = activity.window.decorView.find(FloatingContainer::class.java)!!
        val content = android.graphics.Rect()
        activity.findViewById<View>(android.R.id.content)!!.getGlobalVisibleRect(content)
        // The thumbnail is the bid's width of 200 plus 10 pixels in from the right edge of the
        // content view.
        assertEquals(content.right - 200 - 10, thumbnail.x.toInt())

        flex.setPosition(RenlaRixFlexAd.Position.TOP_LEFT)
        mainLooper.idle()
        // After the move it sits 10 pixels in from the left edge.
        assertEquals(content.left + 10, thumbnail.x.toInt())

        flex.setRenderState(RenlaRixFlexAd.AdState.FULL_SCREEN)
        // Idling 600 ms lets the expansion finish its delayed steps before the state is checked.
        mainLooper.idleFor(Duration.ofMillis(600))
        assertTrue("state:FULL_SCREEN" in events)

        // A tap on the VideoPlayer inside the thumbnail counts as an ad click and fires the bid's
        // click pixel.
        thumbnail.find(VideoPlayer::class.java)!!.performClick()
        assertTrue("clicked" in events)
        assertTrue(server.awaitHit("/px/click"))

        // Closing unloads the ad, and the same flex ad can then load again.
        flex.closeAd()
        mainLooper.idle()
        assertTrue("closed" in events)
        assertFalse(flex.isLoaded)
        flex.loadAd()
        await("a fresh ad") { events.count { it == "loaded" } == 2 }
    }

    @Test
    fun anMraidFlexAdFollowsItsRenderStateAndTellsThePageAndClosesFromWithinLeavingNoObserver() {
        init()
        server.answer("/rtb/a") { bid(2.0, "<div>ad</div>") }
        // The private static observer list of AppLifecycleHelper is read by reflection, to check
        // that the ad leaves it as it found it.
        val observers = AppLifecycleHelper::class.java.getDeclaredField("observers").apply { isAccessible = true }.get(null) as List<*>
        val observersBefore = observers.size
        val activity = resumedActivity()
        val flex = flexAd(activity)
        val webViewsBefore = RecordingShadowWebView.loadedWebViews.size
        flex.loadAd()
        val page = finishAdPage(webViewsBefore)
        await("loaded") { "loaded" in events }
        flex.showAd()
        mainLooper.idle()

        flex.setRenderState(RenlaRixFlexAd.AdState.FULL_SCREEN)
        mainLooper.idle()
        flex.setRenderState(RenlaRixFlexAd.AdState.THUMBNAIL)
        mainLooper.idle()
        assertEquals(listOf("state:FULL_SCREEN", "state:THUMBNAIL"), events.filter { it.startsWith("state:") })
        // On each change the page is told the state through mraid.bridge.setState: expanded for
        // FULL_SCREEN, then default for THUMBNAIL.
        val states = page.scripts.filter { it.startsWith("mraid.bridge.setState(") }
        assertEquals(listOf("mraid.bridge.setState('expanded');", "mraid.bridge.setState('default');"), states.takeLast(2))

        // Shown at once after the load, then closed by the ad's own close button: neither the
        // flex ad nor the cache monitor of the bid it showed keeps following the activities.
        activity.window.decorView.find(TextView::class.java) { it.text == "Close" }!!.performClick()
        mainLooper.idleFor(Duration.ofMillis(300))
        assertEquals("closed", events.last())
        assertEquals(observersBefore, observers.size)
    }

    @Test
    fun aPullTabAdSitsAtItsEdgeIsPulledAndClosed() {
        init()
        server.answer("/rtb/pulltab") { bid(1.0, "<div>tab</div>") }
        val activity = resumedActivity()
        val pullTab = RenlaRixPullTabAd(activity, "pulltab-1")
        pullTab.setListener(object : RecordingAdListener(), RenlaRixPullTabAd.Listener {
            override fun onAdPulled() { events.add("pulled") }
        })
        val webViewsBefore = RecordingShadowWebView.loadedWebViews.size
        pullTab.loadAd()
        finishAdPage(webViewsBefore)
        await("loaded") { "loaded" in events }

        pullTab.showAd()
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertTrue("rendered" in events)
        val tab = activity.findViewById<ViewGroup>(android.R.id.content)!!.find(FloatingContainer::class.java)!!
        // Once shown, the tab sits 90 percent past the left edge, so x is minus nine tenths of its
        // width, within one pixel.
        assertEquals(-tab.width * 0.9f, tab.x, 1f)

        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, count as a tap that pulls the tab out.
        tab.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        tab.onInterceptTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertTrue("pulled" in events)

        tab.find(TextView::class.java) { it.text == "Close" }!!.performClick()
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertEquals("closed", events.last())
    }

    @Test
    fun aLoadedRtbAdExpiresOrIsReplacedAfterItsCacheTime() {
        init()
        server.answer("/rtb/b") { bid(2.0, vast) }
        resumedActivity()
        flexAd(app).loadAd()
        await("loaded") { "loaded" in events }
        // With reloading off, five minutes let the loaded RTB ad expire.
        mainLooper.idleFor(Duration.ofMinutes(5))
        assertTrue("expired" in events)

        events.clear()
        // With reloading on, the ad is replaced instead: a new request to /rtb/b has gone out
        // after 285 s, and 60 s later there is still no expiry and the ad is loaded.
        RenlaRixSettings.isExpiredAdReloading = true
        val flex = flexAd(app)
        flex.loadAd()
        await("loaded") { "loaded" in events }
        val requests = server.hits.count { it == "/rtb/b" }
        mainLooper.idleFor(Duration.ofSeconds(285))
        await("the replacement") { server.hits.count { it == "/rtb/b" } == requests + 1 }
        mainLooper.idleFor(Duration.ofSeconds(60))
        assertFalse("expired" in events)
        assertTrue(flex.isLoaded)
    }

    @Test
    fun aBiddingTokenGivesItsBidAndAMalformedOneError2() {
        // The token is a bid as gzipped JSON, Base64-encoded, holding markup, price, size and a
        // loss URL.
        val token = Base64.encodeToString(JSONObject().put("adm", vast).put("price", 3.0).put("w", 320).put("h", 480)
            .put("lurl", "https://loss.example").toString().toGzipByteArray(), Base64.DEFAULT)
        val responses = ArrayList<AdRepositoryResponse>()
        val errors = ArrayList<Int>()
        fun repository(bidResponse: String) =
            BiddingAdRepository(bidResponse, app, TelemetryAgent(null), AdLoadingConfig("bidding", 320, 480, null))

        // loadAd answers before it returns, so the lists can be read right away.
        repository(token).loadAd({ responses.add(it) }, { errors.add(it) })
        val bid = (responses.single() as BiddingAdRepositoryResponse).winningBid!!
        assertEquals(3.0f, bid.price)
        // The VAST markup makes the bid a VAST type.
        assertTrue(bid.isVastType)

        repository("not a token").loadAd({ responses.add(it) }, { errors.add(it) })
        // A string that is not a token fails with error code 2 and adds no response.
        assertEquals(listOf(2), errors)
    }
}
