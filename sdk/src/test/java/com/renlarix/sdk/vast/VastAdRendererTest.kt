/*
 * Robolectric tests for the VAST renderer, which is created through ComponentRegistrar and served
 * by a local PixelServer for its media, tracking and error URLs. Each test builds a VAST 3.0
 * document pointing at that server and preloads it. It may then render into a Robolectric
 * activity, and it advances the main looper's clock so that playback, animations and tracking run.
 * Results are read from the listener's recorded event strings, the server's hits, and the views
 * the renderer builds. VPAID tests drive the page by passing bridge messages straight to the
 * WebView's client.
 */
package com.renlarix.sdk.vast

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.renlarix.sdk.AdRendererConfig
import com.renlarix.sdk.AppLifecycleHelper
import com.renlarix.sdk.PixelServer
import com.renlarix.sdk.RecordingRendererListener
import com.renlarix.sdk.ad.rendering.FloatingContainer
import com.renlarix.sdk.component.ComponentRegistrar
import com.renlarix.sdk.component.ComponentType
import com.renlarix.sdk.component.VastAdRendererComponent
import com.renlarix.sdk.config.ObservableConfig
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.telemetry.TelemetryManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VastAdRendererTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val listener = RecordingRendererListener()
    private val server = PixelServer()
    private val observableConfig = ObservableConfig()
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private val mediaUrl = server.url("/video.mp4")

    @After
    fun stopServer() = server.close()

    /**
     * Skip offset 2 s, duration 4 s, and each tracking event at its own path. The Error URL keeps
     * the [ERRORCODE] macro, so a failure shows up as a hit such as /error?code=403.
     */
    private fun vast(mediaFile: String = "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA[$mediaUrl]]></MediaFile>") = """
        <VAST version="3.0"><Ad id="1"><InLine>
          <AdSystem>test</AdSystem><AdTitle>test</AdTitle>
          <Impression><![CDATA[${server.url("/imp")}]]></Impression>
          <Error><![CDATA[${server.url("/error?code=[ERRORCODE]")}]]></Error>
          <Creatives><Creative><Linear skipoffset="00:00:02">
            <Duration>00:00:04</Duration>
            <TrackingEvents>
              ${listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume").joinToString("") {
                  "<Tracking event=\"$it\"><![CDATA[${server.url("/$it")}]]></Tracking>"
              }}
            </TrackingEvents>
            <VideoClicks>
              <ClickThrough><![CDATA[${server.url("/landing")}]]></ClickThrough>
              <ClickTracking><![CDATA[${server.url("/click")}]]></ClickTracking>
            </VideoClicks>
            <MediaFiles>$mediaFile</MediaFiles>
          </Linear></Creative></Creatives>
        </InLine></Ad></VAST>
    """.trimIndent()

    /**
     * register() runs before every lookup, so no test depends on another having registered the
     * component. Lifecycle events are logged as lifecycle:<event> among the listener's own
     * entries, which lets tests assert one combined order.
     */
    private fun renderer(extendedAdType: VastAdRenderer.VastExtendedAdType? = null, width: Int = 200, height: Int = 112): VastAdRenderer {
        VastAdRendererComponent.register()
        val config = AdRendererConfig(width, height, false, observableConfig, extendedAdType)
        val renderer = ComponentRegistrar.getComponent(ComponentType.VAST_AD_RENDERER)!!
            .createInstance(context, config, listener) as VastAdRenderer
        renderer.setAdLifecycleListener { listener.events.add("lifecycle:$it") }
        return renderer
    }

    /** AppLifecycleHelper follows the activities from SDK init on: start it as init does. */
    private fun followActivities() {
        // The null receiver calls start as a static method; tests call this before building the
        // activity whose pause and resume they drive.
        AppLifecycleHelper::class.java.getDeclaredMethod("start", Application::class.java)
            .apply { isAccessible = true }
            .invoke(null, context)
    }

    private fun preloaded(extendedAdType: VastAdRenderer.VastExtendedAdType? = null, width: Int = 200, height: Int = 112): VastAdRenderer {
        // MediaInfo(4000, 0) gives the fake player a 4000 ms duration with no preparation delay,
        // matching the VAST Duration. Idling afterwards lets the preload's posted work finish
        // before the caller asserts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mediaUrl), ShadowMediaPlayer.MediaInfo(4000, 0))
        val renderer = renderer(extendedAdType, width, height)
        renderer.preload(vast())
        mainLooper.idle()
        return renderer
    }

    /** The impression and progress URLs were fired, with the lifecycle events of a whole playback. */
    private fun assertPlaybackTracked() {
        // Pixels may arrive in any order, but the lifecycle events must equal this list exactly,
        // with no extras.
        for (path in listOf("/imp", "/start", "/firstQuartile", "/midpoint", "/thirdQuartile", "/complete")) {
            assertTrue("$path not fired", server.awaitHit(path))
        }
        assertEquals(
            listOf("LOADED", "STARTED", "FIRST_QUARTILE", "MIDPOINT", "THIRD_QUARTILE", "COMPLETED").map { "VAST_VIDEO_$it" },
            listener.events.filter { it.startsWith("lifecycle:") }.map { it.removePrefix("lifecycle:") },
        )
    }

    @Test
    fun registeredComponentPreloadsInlineVastAndReportsReady() {
        val renderer = preloaded()
        assertEquals("1.7.4", TelemetryManager.registeredModules()["com.renlarix.sdk.vast"])
        // Preload gives exactly one lifecycle event, LOADED, and only then the listener's preload
        // result.
        assertEquals(listOf("lifecycle:VAST_VIDEO_LOADED", "preload:true"), listener.events)
        assertTrue(renderer.player!!.parent === renderer.container)
    }

    @Test
    fun brokenXmlOrNoPlayableMediaFailsThePreload() {
        renderer().preload("<VAST><Ad>")
        assertEquals(listOf("rendererError:VAST 100", "preload:false"), listener.events)

        listener.events.clear()
        // The FLV file is the only media offered, so the parsed ad fails with 403 and its Error
        // URL fires with the macro replaced by 403.
        renderer().preload(vast("<MediaFile type=\"video/x-flv\"><![CDATA[${server.url("/video.flv")}]]></MediaFile>"))
        assertEquals(listOf("rendererError:VAST 403", "preload:false"), listener.events)
        assertTrue(server.awaitHit("/error?code=403"))
    }

    @Test
    fun playbackFiresImpressionAndProgressTrackingWithLifecycleEvents() {
        val renderer = preloaded()
        renderer.render(Robolectric.buildActivity(Activity::class.java).setup().get())
        // 4500 ms covers the 4 s media plus some slack, so completion is reached.
        mainLooper.idleFor(Duration.ofMillis(4500))

        assertPlaybackTracked()
    }

    @Test
    fun theVideoPausesAndResumesWithItsActivityUntilTheAdCloses() {
        followActivities()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val renderer = preloaded()
        renderer.render(activity.get())
        mainLooper.idleFor(Duration.ofMillis(500))

        activity.pause()
        assertTrue(server.awaitHit("/pause"))
        activity.resume()
        assertTrue(server.awaitHit("/resume"))

        // After close the renderer must stop following the activity: a later pause, given 200 ms
        // of real time, must not add a second /pause hit.
        renderer.close()
        activity.pause()
        Thread.sleep(200)
        assertEquals(1, server.hits.count { it == "/pause" })
    }

    @Test
    fun clickOpensTheClickThroughAndCloseReportsClosed() {
        val renderer = preloaded()
        renderer.render(Robolectric.buildActivity(Activity::class.java).setup().get())

        // A click reports the click-through URL to the listener at once, and the server must then
        // see both the tracking request and the landing request.
        renderer.player!!.performClick()
        assertTrue(listener.events.contains("clicked:${server.url("/landing")}"))
        assertTrue(server.awaitHit("/click"))
        assertTrue(server.awaitHit("/landing"))

        renderer.close()
        assertEquals("closed", listener.events.last())
    }

    @Test
    fun thumbnailFollowsItsAnchorFullscreenAndSnapsADroppedDrag() {
        // The asserts expect POSITION 3 to anchor the thumbnail bottom right and POSITION 0 to
        // anchor it top left, each inset by 10 px.
        observableConfig.setValue(ObservableConfigKey.POSITION, 3)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val renderer = preloaded(VastAdRenderer.VastExtendedAdType.THUMBNAIL)
        renderer.render(activity)
        mainLooper.idle()

        val floating = renderer.container.parent as FloatingContainer
        val content = android.graphics.Rect()
        activity.findViewById<android.view.View>(android.R.id.content)!!.getGlobalVisibleRect(content)
        val margin = 10
        // For example, a content right edge of 480 gives x = 480 - 200 - 10 = 270 for the 200-wide
        // thumbnail.
        assertEquals(content.right - 200 - margin, floating.x.toInt())
        assertEquals(content.bottom - 112 - margin, floating.y.toInt())

        observableConfig.setValue(ObservableConfigKey.POSITION, 0)
        assertEquals(content.left + margin, floating.x.toInt())
        assertEquals(content.top + margin, floating.y.toInt())

        // Entering and leaving fullscreen are animated, so 600 ms of looper time lets each
        // transition finish. Afterwards the original width and anchor must return.
        observableConfig.setValue(ObservableConfigKey.FULLSCREEN, true)
        mainLooper.idleFor(Duration.ofMillis(600))
        assertTrue(listener.events.contains("fullscreen:true"))
        assertTrue(floating.layoutParams.width > 200)

        observableConfig.setValue(ObservableConfigKey.FULLSCREEN, false)
        mainLooper.idleFor(Duration.ofMillis(600))
        assertEquals("fullscreen:false", listener.events.last { it.startsWith("fullscreen") })
        assertEquals(200, floating.layoutParams.width)
        assertEquals(content.left + margin, floating.x.toInt())

        // The events go straight to onInterceptTouchEvent, where the container drags. While the
        // finger is held, x follows it to content.left + 30.
        val now = SystemClock.uptimeMillis()
        floating.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        floating.onInterceptTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 35f, content.top + 150f, 0))
        assertEquals(content.left + 30, floating.x.toInt())
        // After the release and 600 ms, the dropped container snaps back to the configured
        // top-left anchor.
        floating.onInterceptTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 35f, content.top + 150f, 0))
        mainLooper.idleFor(Duration.ofMillis(600))
        assertEquals(content.left + margin, floating.x.toInt())
    }

    @Test
    fun aThumbnailThatFillsTheContentIsAnchoredByItsFilledSize() {
        observableConfig.setValue(ObservableConfigKey.POSITION, 3)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val renderer = preloaded(VastAdRenderer.VastExtendedAdType.THUMBNAIL, -1, -1)
        renderer.render(activity)
        mainLooper.idle()

        val floating = renderer.container.parent as FloatingContainer
        val content = android.graphics.Rect()
        activity.findViewById<android.view.View>(android.R.id.content)!!.getGlobalVisibleRect(content)
        assertEquals(content.width(), floating.layoutParams.width)
        // Anchoring uses the filled size, so the right and bottom edges sit 10 px inside the
        // content.
        assertEquals(content.right - 10, floating.x.toInt() + floating.layoutParams.width)
        assertEquals(content.bottom - 10, floating.y.toInt() + floating.layoutParams.height)
    }

    /**
     * A single JavaScript file with apiFramework VPAID, so native playback has nothing to play.
     */
    private fun vpaidVast(url: String) =
        vast("<MediaFile type=\"application/javascript\" apiFramework=\"VPAID\"><![CDATA[$url]]></MediaFile>")

    /**
     * Delivers one bridge message as the page would: JSON {seq, event, payload} is URL-encoded
     * into the d parameter of a request under the page's base URL and handed to
     * shouldInterceptRequest. The payload is inserted raw, so it must be valid JSON. 50 ms of
     * looper time lets the renderer react.
     */
    private fun bridge(webView: WebView, seq: Int, event: String, payload: String = "{}") {
        val message = "{\"seq\":$seq,\"event\":\"$event\",\"payload\":$payload}"
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://sdk-webview.example/vpaid/event?d=" + Uri.encode(message))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)
        mainLooper.idleFor(Duration.ofMillis(50))
    }

    @Test
    fun vpaidOnlyLinearPlaysInAVpaidSessionDrivenByItsBridgeEvents() {
        val renderer = renderer()
        renderer.preload(vpaidVast("https://creative.example/vpaid.js"))
        // The page appears asynchronously, so this test waits in real time for a second child in
        // the container.
        val deadline = System.currentTimeMillis() + 5000
        while (renderer.container.childCount < 2) {
            assertTrue("VPAID page never shown", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            mainLooper.idle()
        }
        val webView = renderer.container.getChildAt(1) as WebView
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://sdk-webview.example/vpaid/", page.baseUrl)
        assertTrue(page.data.contains("mfvpaid.boot(${JSONObject.quote("https://creative.example/vpaid.js")}, "))
        assertTrue(page.data.contains("window.mfvpaid = {"))
        assertEquals(listOf("apiFramework:VPAID2"), listener.events)

        bridge(webView, 1, "Ready")
        // The handshake must make the renderer call initAd; only AdLoaded becomes LOADED and
        // preload:true.
        bridge(webView, 2, "Handshake", JSONObject().put("version", "2.0").toString())
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("window.mfvpaid&&mfvpaid.initAd("))
        bridge(webView, 3, "AdLoaded")
        assertEquals(listOf("apiFramework:VPAID2", "lifecycle:VAST_VIDEO_LOADED", "preload:true"), listener.events)

        followActivities()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        renderer.render(activity.get())
        listOf("AdStarted", "AdImpression", "AdVideoStart").forEachIndexed { i, event -> bridge(webView, 4 + i, event) }
        // Pause and resume become commands evaluated in the page. The window.mfvpaid&& guard makes
        // them do nothing where the bridge object is absent.
        activity.pause()
        assertEquals("window.mfvpaid&&mfvpaid.command(\"pauseAd\",[])", shadowOf(webView).lastEvaluatedJavascript)
        activity.resume()
        assertEquals("window.mfvpaid&&mfvpaid.command(\"resumeAd\",[])", shadowOf(webView).lastEvaluatedJavascript)
        val events = listOf("AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile", "AdVideoComplete", "AdStopped")
        // seq continues from 7 up to AdStopped. The same impression, quartile and lifecycle checks
        // as for native playback must then pass.
        events.forEachIndexed { i, event -> bridge(webView, 7 + i, event) }
        mainLooper.idleFor(Duration.ofMillis(3000))

        assertPlaybackTracked()
    }

    @Test
    fun vpaidFileWithoutAnHttpsUrlIsUnsupported() {
        // Only runtimeError arrives, with no rendererError or preload result, yet the Error URL
        // still fires with 403.
        renderer().preload(vpaidVast("ftp://creative.example/vpaid.js"))
        assertEquals(listOf("runtimeError:MEDIA_FILE_NOT_FOUND"), listener.events)
        assertTrue(server.awaitHit("/error?code=403"))
    }
}
