/*
 * Robolectric tests for the MRAID renderer created through the component registry. They cover
 * preloading the creative into a template, the JavaScript bridge both ways, click-through rules,
 * position and size reports, the pull-tab animation and error paths. RecordingShadowWebView
 * replaces the WebView and keeps its last loadDataWithBaseURL call, the scripts sent to the page
 * and its WebViewClient, so tests drive page events by calling that client directly. Page-to-SDK
 * bridge calls are fetches under the base URL, imitated through shouldInterceptRequest, and the
 * SDK's replies are read back as scripts from the shadow. The main looper is paused, so each step
 * idles it before checking results.
 */
package com.renlarix.sdk.mraid

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.iab.omid.library.renlarix.adsession.FriendlyObstructionPurpose
import com.renlarix.sdk.AdRendererConfig
import com.renlarix.sdk.ExtendedAdType
import com.renlarix.sdk.PixelServer
import com.renlarix.sdk.RecordingRendererListener
import com.renlarix.sdk.ad.rendering.FloatingContainer
import com.renlarix.sdk.component.ComponentRegistrar
import com.renlarix.sdk.component.ComponentType
import com.renlarix.sdk.component.MraidAdRendererComponent
import com.renlarix.sdk.config.ObservableConfig
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.omid.OmidService
import com.renlarix.sdk.telemetry.TelemetryManager
import com.renlarix.sdk.vast.VastAdRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class MraidAdRendererTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val listener = RecordingRendererListener()
    /**
     * A getter, so each use returns the shadow of the current main looper.
     */
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    /**
     * extendedAdType selects special layouts such as the pull-tab; each call builds a fresh
     * ObservableConfig.
     */
    private fun config(extendedAdType: ExtendedAdType? = null) = AdRendererConfig(300, 250, false, ObservableConfig(), extendedAdType)

    private fun createRenderer(config: AdRendererConfig = config()): MraidAdRenderer {
        // Registering first makes sure the registry holds the MRAID component before it is looked
        // up.
        MraidAdRendererComponent.register()
        val component = ComponentRegistrar.getComponent(ComponentType.MRAID_AD_RENDERER)!!
        return component.createInstance(context, config, listener) as MraidAdRenderer
    }

    /**
     * The shadow of the renderer's WebView, holding what the page was sent.
     */
    private fun shadow(renderer: MraidAdRenderer): RecordingShadowWebView = Shadow.extract(renderer.webView)

    private fun client(renderer: MraidAdRenderer): WebViewClient = shadow(renderer).webViewClient

    /** Preloads, waits for the template to reach the WebView, and finishes the page. */
    private fun loadedRenderer(config: AdRendererConfig = config()): MraidAdRenderer {
        val renderer = createRenderer(config)
        renderer.preload(ADM)
        // The template load may arrive only after looper work, so the loop alternates sleeping and
        // idling until the load appears, failing after five seconds.
        val deadline = System.currentTimeMillis() + 5000
        while (shadow(renderer).lastLoadDataWithBaseURL == null) {
            assertTrue("template never loaded", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            mainLooper.idle()
        }
        // Finishing the page is what reports ready, so the returned renderer has already sent
        // preload:true.
        client(renderer).onPageFinished(renderer.webView, BASE_URL)
        mainLooper.idle()
        return renderer
    }

    /** A bridge call as mraid.js makes it, by fetch. */
    private fun fetch(renderer: MraidAdRenderer, url: String) =
        client(renderer).shouldInterceptRequest(renderer.webView, request(url, false))

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, form a tap that later bridge opens can
        // count as user action.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /**
     * A minimal request in which only the URL and the gesture flag vary.
     */
    private fun request(url: String, gesture: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun registeredComponentPreloadsTheFilledTemplateAndReportsReadyWhenThePageFinishes() {
        val renderer = createRenderer()
        // Creating the renderer also registers the module's version with telemetry.
        assertEquals("1.10.0", TelemetryManager.registeredModules()["com.renlarix.sdk.mraid"])

        renderer.preload(ADM)
        val deadline = System.currentTimeMillis() + 5000
        while (shadow(renderer).lastLoadDataWithBaseURL == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            mainLooper.idle()
        }
        val load = shadow(renderer).lastLoadDataWithBaseURL
        assertEquals(BASE_URL, load.baseUrl)
        // The template must hold the creative after the body tag, the MRAID_ENV object, the init
        // call, and mraid.js loaded from the base URL.
        assertTrue(load.data.contains("<body>\n$ADM"))
        assertTrue(load.data.contains("window.MRAID_ENV = {"))
        assertTrue(load.data.contains("<script>mraid.bridge.init(MRAID_ENV);</script>"))
        assertTrue(load.data.contains("src=\"$BASE_URL/renlarix/mraid.js\""))
        // Nothing is reported before the page finishes.
        assertTrue(listener.events.isEmpty())

        client(renderer).onPageFinished(renderer.webView, BASE_URL)
        assertEquals(listOf("preload:true"), listener.events)
        // When the page finishes it is set to the default state and told it is ready.
        assertTrue(shadow(renderer).scripts.contains("mraid.bridge.setState('default');mraid.bridge.fireReady();"))
    }

    @Test
    fun mraidScriptIsServedFromTheSdkAssets() {
        val renderer = loadedRenderer()
        val response = client(renderer).shouldInterceptRequest(renderer.webView, request("$BASE_URL/renlarix/mraid.js", false))
        // mraid.js under the base URL is read from the SDK assets; any other URL gets null, so the
        // WebView loads it itself.
        assertTrue(response!!.data.bufferedReader().readText().contains("mraid.bridge = {"))
        assertEquals(null, client(renderer).shouldInterceptRequest(renderer.webView, request("https://cdn.example/a.png", false)))
    }

    @Test
    fun renderedAdsTellThePageTheirPlaceOnScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both a pull-tab and a VAST thumbnail type must report a real, non-zero screen position
        // in dp.
        for (type in listOf(MraidAdRenderer.MraidExtendedAdType.PULLTAB, VastAdRenderer.VastExtendedAdType.THUMBNAIL)) {
            val renderer = loadedRenderer(config(type))
            renderer.render(activity)
            // Layout and the position report need time on the looper.
            mainLooper.idleFor(Duration.ofMillis(50))
            val webView = renderer.webView!!
            val location = IntArray(2).also { webView.getLocationOnScreen(it) }
            // Pixels are converted with the renderer's own method, so the check does not depend on
            // screen density.
            val (x, y, width, height) = listOf(location[0], location[1], webView.width, webView.height).map(renderer::convertPxToDp)
            assertTrue("$type $x $y", x != 0 && y != 0)
            assertEquals(
                "mraid.bridge.setDefaultPosition({\"x\": $x, \"y\": $y, \"width\": $width, \"height\": $height});",
                shadow(renderer).scripts.last { it.startsWith("mraid.bridge.setDefaultPosition(") },
            )
        }
    }

    @Test
    fun defaultPositionMaxSizeAndSizeChangesReachThePage() {
        val renderer = loadedRenderer()
        val scripts = shadow(renderer).scripts
        // Before any layout the page gets a zero position and the screen size as its max size.
        assertTrue(scripts.contains("mraid.bridge.setDefaultPosition({\"x\": 0, \"y\": 0, \"width\": 0, \"height\": 0});"))
        assertTrue(scripts.contains("mraid.bridge.setMaxSize({\"width\": ${renderer.screenWidth}, \"height\": ${renderer.screenHeight}});"))

        // A new layout must send a size change followed by a fresh max size, as the last two
        // scripts.
        renderer.container.layout(0, 0, 300, 250)
        mainLooper.idle()
        assertTrue(scripts.last().startsWith("mraid.bridge.setMaxSize("))
        assertTrue(scripts[scripts.size - 2].startsWith("mraid.bridge.notifySizeChange("))
    }

    @Test
    fun bridgeCloseAndTheCloseButtonCloseTheAdOnce() {
        val renderer = loadedRenderer()
        // The first bridge close gets a response; the second close and the close button must not
        // close again, so closed appears once and the WebView is released.
        assertNotNull(fetch(renderer, "$BASE_URL/mraid/close"))
        fetch(renderer, "$BASE_URL/mraid/close")
        renderer.closeBtn.performClick()
        mainLooper.idle()
        assertEquals(listOf("preload:true", "closed"), listener.events)
        assertEquals(null, renderer.webView)
    }

    @Test
    fun onlyATappedClickThroughOrMraidOpenIsReportedAndOpened() {
        PixelServer().use { server ->
            val renderer = loadedRenderer()
            val landing = server.url("/landing")
            val open = "$BASE_URL/mraid/open?url=${Uri.encode(landing)}"

            // Both navigations are overridden, but without a gesture neither the link nor
            // mraid.open is reported.
            assertTrue(client(renderer).shouldOverrideUrlLoading(renderer.webView, request(landing, gesture = false)))
            fetch(renderer, open)
            mainLooper.idle()
            assertEquals(listOf("preload:true"), listener.events)

            // With a gesture the link is reported, and the tap just before lets mraid.open through
            // as well.
            assertTrue(client(renderer).shouldOverrideUrlLoading(renderer.webView, request(landing, gesture = true)))
            tap(renderer.webView!!)
            fetch(renderer, open)
            mainLooper.idle()
            assertEquals(listOf("preload:true", "clicked:$landing", "clicked:$landing"), listener.events)

            // Two seconds later the earlier tap no longer counts, so this open is ignored.
            mainLooper.idleFor(Duration.ofSeconds(2))
            fetch(renderer, open)
            mainLooper.idle()
            assertEquals(3, listener.events.size)

            // With this config value an open needs no tap at all.
            renderer.observableConfig!!.setValue(ObservableConfigKey.ALLOW_CLICKTHROUGH_WITHOUT_TAP, true)
            fetch(renderer, open)
            mainLooper.idle()
            assertEquals("clicked:$landing", listener.events[3])
            val deadline = System.currentTimeMillis() + 5000
            // Each of the three reported clicks also requests the landing page, and those requests
            // arrive in the background, so the loop waits for three hits.
            while (server.hits.count { it == "/landing" } < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals(3, server.hits.count { it == "/landing" })
        }
    }

    @Test
    fun theMraidCallsOfACreativeAnswerAndWhatTheSdkDoesNotCarryOutIsAnError() {
        val renderer = loadedRenderer()
        // Rhino runs mraid.js as a page would; level -1 makes it interpret scripts instead of
        // compiling them.
        val js = org.mozilla.javascript.Context.enter()
        try {
            js.optimizationLevel = -1
            val scope = js.initStandardObjects()
            fun run(script: String) = js.evaluateString(scope, script, "page", 1, null)
            // A fake window stands in for the browser: its fetch records each URL, and its screen
            // size is available to the bridge.
            run("var fetched = []; var window = { screen: { width: 360, height: 640 }, " +
                "fetch: function (url) { fetched.push(url); return { catch: function () {} }; } };")
            run(context.assets.open("renlarix/mraid.js").bufferedReader().readText())
            // Of these five calls, four go out as fetches; setOrientationProperties is instead
            // read back below from the page.
            run("""
                var mraid = window.mraid, errors = [];
                mraid.addEventListener('error', function (message, action) { errors.push(action); });
                mraid.setOrientationProperties({ allowOrientationChange: false, forceOrientation: 'landscape' });
                mraid.playVideo('https://a.example/v.mp4');
                mraid.storePicture('https://a.example/p.png');
                mraid.createCalendarEvent({ description: 'sale' });
                mraid.unload();
            """)
            val fetched = run("fetched.join(' ')").toString().split(" ")
            assertEquals(4, fetched.size)
            // Each recorded fetch goes through the renderer, and the fireError scripts it sends
            // back are run in Rhino so the page's error listener sees them.
            fetched.forEach { fetch(renderer, it) }
            mainLooper.idle()
            shadow(renderer).scripts.filter { it.startsWith("mraid.bridge.fireError(") }.forEach { run(it) }
            // Orientation properties keep what was set, app orientation and location come from the
            // page's own values, and the four unsupported actions raise errors in call order.
            assertEquals(
                "[{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"},{\"orientation\":\"portrait\",\"locked\":false},-1," +
                    "[\"playVideo\",\"storePicture\",\"createCalendarEvent\",\"unload\"]]",
                run("JSON.stringify([mraid.getOrientationProperties(), mraid.getCurrentAppOrientation(), mraid.getLocation(), errors])"),
            )
        } finally {
            // A Rhino context is bound to its thread, so the one entered above is exited even when
            // an assertion fails.
            org.mozilla.javascript.Context.exit()
        }
    }

    @Test
    fun pullTabSitsAtItsEdgeRevealsOnTapAndClosesAfterItsAnimation() {
        // With OMID active, the template carries the OMID session script and the close button is
        // registered as a friendly obstruction.
        OmidService.activate(context)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val renderer = loadedRenderer(config(MraidAdRenderer.MraidExtendedAdType.PULLTAB))
        renderer.render(activity)
        assertTrue(shadow(renderer).lastLoadDataWithBaseURL.data.contains("omidSessionInterface"))
        val obstructions = renderer.omidBridge!!.adSession!!.friendlyObstructions
        assertEquals(FriendlyObstructionPurpose.CLOSE_AD, obstructions[renderer.closeBtn])

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The pull-tab lives in a FloatingContainer added last to the activity content, with the
        // ad container as its first child.
        val floating = content.getChildAt(content.childCount - 1) as FloatingContainer
        assertSame(renderer.container, floating.getChildAt(0))
        // It starts at -300, fully off the left edge for a 300 wide ad, then slides to -270 so 30
        // px show as the tab, without going full screen.
        assertEquals(-300f, floating.x)

        mainLooper.idleFor(Duration.ofMillis(1000))
        assertEquals(-270f, floating.x)
        assertFalse(listener.events.contains("fullscreen:true"))

        val now = SystemClock.uptimeMillis()
        // A tap delivered through interception reveals the ad, sliding it to x 10 and reporting
        // full screen.
        floating.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        floating.onInterceptTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertEquals(10f, floating.x)
        assertEquals(listOf("preload:true", "fullscreen:true"), listener.events)

        // close first animates the tab away; closed is reported, and the container removed, only
        // when that animation ends.
        renderer.close()
        assertEquals(listOf("preload:true", "fullscreen:true"), listener.events)
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertEquals(listOf("preload:true", "fullscreen:true", "closed"), listener.events)
        assertEquals(null, floating.parent)
    }

    @Test
    fun goneRenderProcessIsARuntimeError() {
        val renderer = loadedRenderer()
        // Returning true tells the WebView the loss was handled, and the renderer reports it as a
        // runtime error with INTERNAL_ERROR.
        assertTrue(client(renderer).onRenderProcessGone(renderer.webView, null))
        assertEquals(listOf("preload:true", "runtimeError:INTERNAL_ERROR"), listener.events)
    }

    private companion object {
        /**
         * The page's base address: mraid.js and bridge calls are intercepted under it.
         */
        const val BASE_URL = "https://sdk-webview.example"
        const val ADM = "<div id=\"creative\">Ad</div>"
    }
}
