/*
 * Hosts a VPAID ad script in a WebView and carries messages both ways between the page and native
 * code. load builds the HTML off the main thread from a template asset, the shim, the optional
 * OMID session client and config, then posts back to globalHandler to create the WebView and load
 * it under a local https origin. The page reports events by requesting URLs under the bridge path,
 * and interceptRequest answers them with empty bodies. Those messages pass rate, size and
 * event-name checks into VpaidEventSequencer, which hands them to events.onMessage in seq order,
 * with a gap timer skipping missing numbers. Native code drives the script through
 * evaluateJavascript in command, read and callJs; finish stops listening and mutes media, release
 * also tears down the WebView, and both flags guard later callbacks.
 */
package com.renlarix.sdk.vpaid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.assetsmanager.RenlaRixAssetManager
import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.concurrency.safelyRunOnBgThread
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.omid.OmidWebViewReleaser

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * runInBackground defaults to the SDK background thread; load builds the page through it and can
 * be given a direct call instead.
 */
class VpaidWebPage(
    private val context: Context,
    private val scriptUrl: String,
    private val omid: VpaidOmidConfig?,
    internal val events: VpaidChannel.Events,
    private val runInBackground: (() -> Unit) -> Unit = { safelyRunOnBgThread(runnable = it) }
) : VpaidChannel {
    // Set only by show and cleared first in releaseWebView, so null means not shown yet or already
    // torn down, and js calls then do nothing.
    override var view: WebView? = null
        private set
    // Set by onPageFinished; until then subframe loads are allowed freely and no main-frame
    // navigation is reported.
    private var pageLoaded = false
    // Uptime of the last ACTION_UP on the WebView, read by wasTappedRecently to let a navigation
    // through.
    private var lastTapMillis = 0L
    // Set by stopListening; once true no bridge message, read answer, touch or sequenced event
    // gets through.
    internal var finished = false
    internal var released = false
    // Start and count of the current one-second window used by acceptRate.
    private var messageWindowStart = 0L
    private var messagesInWindow = 0
    // Timeout runnables of unanswered reads, kept so stopListening can remove them from the
    // handler.
    internal val pendingReads = mutableSetOf<Runnable>()
    private var gapTimeout: Runnable? = null
    // The expectedSeq the current gap timer was scheduled for, so updateGapTimeout can tell
    // whether the sequencer has moved on.
    private var gapTimeoutSeq = 0
    // Events can be released later from the buffer, so finished is checked again at delivery.
    private val sequencer = VpaidEventSequencer<Pair<String, JSONObject>> { (event, payload) ->
        if (!finished) events.onMessage(event, payload)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun load() {
        // The page is built inside runCatching so a failure reaches show as a Result and is
        // reported on the main thread; the post rechecks the flags because release may happen
        // while the page is built.
        runInBackground {
            val page = runCatching { hostPage() }
            globalHandler.post {
                safelyExec {
                    if (!released && !finished) show(page)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun show(page: Result<String>) {
        // Any failure, building the page or creating the WebView, is logged, tears down a view
        // already created and reports the exception's simple class name through onLoadFailed.
        runCatching {
            val html = page.getOrThrow()
            val webView = createWebView().also { view = it }
            // Relative URLs resolve under BASE_URL/vpaid/, so the page's own requests and the
            // bridge requests fall inside interceptRequest's prefix.
            webView.loadDataWithBaseURL("$BASE_URL/vpaid/", html, "text/html", "UTF-8", null)
            events.onViewCreated(webView)
        }.onFailure {
            StabilityHelper.logException(this, it)
            releaseWebView()
            events.onLoadFailed(it.javaClass.simpleName)
        }
    }

    override fun callJs(script: String) = js(script)

    override fun command(name: String, vararg args: Any) {
        // The name is quoted and args become a JSON array, so command("x", 1, "a") runs
        // mfvpaid.command("x",[1,"a"]); the guard makes it a no-op before the shim defines
        // mfvpaid.
        js("window.mfvpaid&&mfvpaid.command(${JSONObject.quote(name)},${JSONArray(args.toList())})")
    }

    // The callback runs at most once: with the number, with NOT_IMPLEMENTED when the result does
    // not parse (a missing mfvpaid gives the string "null", so -2.0), or with null after
    // READ_TIMEOUT_MS if no answer comes, as when view is null; after finish it never runs.
    override fun read(property: String, callback: (Double?) -> Unit) {
        var answered = false
        // lateinit because answer cancels timeout while timeout calls answer.
        lateinit var timeout: Runnable
        val answer: (Double?) -> Unit = { value ->
            if (!answered && !finished) {
                answered = true
                globalHandler.removeCallbacks(timeout)
                pendingReads.remove(timeout)
                callback(value)
            }
        }
        timeout = Runnable { safelyExec { answer(null) } }
        pendingReads.add(timeout)
        globalHandler.postDelayed(timeout, READ_TIMEOUT_MS)
        js("window.mfvpaid?mfvpaid.read(${JSONObject.quote(property)}):null") { result ->
            answer(result?.toDoubleOrNull() ?: NOT_IMPLEMENTED)
        }
    }

    // Inclusive window: a tap at uptime 5000 still counts at 6000, since 1000 <= TAP_WINDOW_MS,
    // but not at 6001.
    override fun wasTappedRecently() = SystemClock.uptimeMillis() - lastTapMillis <= TAP_WINDOW_MS

    // Runs once; stops listening even without a view, but keeps the WebView alive, pausing its
    // media and requiring a user gesture for any later playback.
    override fun finish() {
        if (finished) return
        stopListening()
        val webView = view ?: return
        js(STOP_MEDIA_JS)
        safelyExec { webView.settings.mediaPlaybackRequiresUserGesture = true }
    }

    // Unlike finish this runs again after finish; the released flag also stops a pending load from
    // showing, and a repeat call finds view null and tears down nothing.
    override fun release() {
        released = true
        stopListening()
        releaseWebView()
    }

    private fun stopListening() {
        finished = true
        // answer already ignores calls once finished; this only removes the queued timeouts from
        // the handler.
        pendingReads.forEach(globalHandler::removeCallbacks)
        pendingReads.clear()
        cancelGapTimeout()
    }

    // The callback is skipped when there is no view; throws from evaluation or from the callback
    // are logged and swallowed.
    private fun js(script: String, callback: ((String?) -> Unit)? = null) {
        safelyExec {
            view?.evaluateJavascript(script) { result -> safelyExec { callback?.invoke(result) } }
        }
    }

    // view is cleared before teardown so callbacks fired during removal, such as
    // onVisibilityChanged, no longer treat this WebView as current; each stage runs in its own
    // safelyExec so a failed pause does not skip removal.
    private fun releaseWebView(pauseMedia: Boolean = true) {
        val webView = view ?: return
        view = null
        if (pauseMedia) {
            safelyExec {
                webView.evaluateJavascript(STOP_MEDIA_JS, null)
                webView.onPause()
            }
        }
        safelyExec {
            (webView.parent as? ViewGroup)?.removeView(webView)
            // With OMID the WebView is handed to OmidWebViewReleaser instead of being destroyed
            // here.
            if (omid != null) {
                OmidWebViewReleaser.scheduleWebViewRelease(webView)
            } else {
                webView.stopLoading()
                webView.webChromeClient = null
                webView.destroy()
            }
        }
    }

    // The message is the query parameter d; handling is posted to globalHandler because WebView
    // calls shouldInterceptRequest off the main thread. Above MAX_MESSAGE_LENGTH only the header
    // seq is read and dropped so the sequencer need not wait for it; with no readable seq the
    // request is ignored.
    private fun onBridgeRequest(uri: Uri) {
        val raw = uri.getQueryParameter("d") ?: return
        if (raw.length > MAX_MESSAGE_LENGTH) {
            val seq = readSeq(raw) ?: return
            globalHandler.post { safelyExec { onOversizedMessage(seq) } }
            return
        }
        globalHandler.post { safelyExec { onBridgeMessage(raw) } }
    }

    private fun onOversizedMessage(seq: Int) {
        if (finished) return
        dropEvent(seq)
    }

    private fun onBridgeMessage(raw: String) {
        if (finished) return
        // The rate check comes before parsing, so a flood costs only the header scan in
        // onMessageOverRate.
        if (!acceptRate()) {
            onMessageOverRate(raw)
            return
        }
        val json = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            // Broken JSON still releases its sequence number when the header carries one.
            readSeq(raw)?.let { dropEvent(it) }
            return
        }
        // A missing seq becomes -1 and an unlisted event name is dropped rather than delivered.
        val seq = json.optInt("seq", -1)
        val event = json.optString("event")
        if (event !in KNOWN_EVENTS) {
            dropEvent(seq)
            return
        }
        acceptEvent(seq, event, json)
    }

    // Over the rate limit only small lifecycle events are still delivered.
    private fun onMessageOverRate(raw: String) {
        val seq = readSeq(raw) ?: return
        val event = readEvent(raw)
        // Event name comes from the header alone; e.g. a 1500-character AdStarted is still parsed
        // and delivered, while AdVolumeChange or a 3000-character AdStarted is dropped.
        if (event == null || event !in LIFECYCLE_EVENTS || raw.length > MAX_OVER_RATE_LENGTH) {
            dropEvent(seq)
            return
        }
        val json = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            dropEvent(seq)
            return
        }
        acceptEvent(seq, event, json)
    }

    private fun acceptEvent(seq: Int, event: String, json: JSONObject) {
        // A missing payload becomes an empty object; every accept or drop re-evaluates the gap
        // timer.
        sequencer.acceptEvent(seq, event to (json.optJSONObject("payload") ?: JSONObject()))
        updateGapTimeout()
    }

    private fun dropEvent(seq: Int) {
        sequencer.dropEvent(seq)
        updateGapTimeout()
    }

    // A timer exists only while the sequencer holds buffered events. It is kept while expectedSeq
    // is unchanged, so later arrivals do not push the deadline back, and replaced when expectedSeq
    // advances, giving the next gap a fresh SEQUENCE_GAP_TIMEOUT_MS.
    private fun updateGapTimeout() {
        if (finished || !sequencer.hasPendingEvents()) {
            cancelGapTimeout()
            return
        }
        if (gapTimeout == null || gapTimeoutSeq != sequencer.expectedSeq) {
            cancelGapTimeout()
            scheduleGapTimeout()
        }
    }

    private fun scheduleGapTimeout() {
        gapTimeoutSeq = sequencer.expectedSeq
        val next = Runnable { safelyExec { onGapTimeout() } }
        globalHandler.postDelayed(next, SEQUENCE_GAP_TIMEOUT_MS)
        gapTimeout = next
    }

    // Skipping the missing number may release buffered events; updateGapTimeout then arms a timer
    // for any further gap.
    private fun onGapTimeout() {
        gapTimeout = null
        sequencer.skipMissingEvent()
        updateGapTimeout()
    }

    private fun cancelGapTimeout() {
        gapTimeout?.let(globalHandler::removeCallbacks)
        gapTimeout = null
    }

    // Only the start of the message is scanned, so oversized or broken messages can still be sequenced.
    private fun readSeq(raw: String): Int? {
        // Only the first HEADER_LENGTH characters are searched, with no space allowed after the
        // colon; {"seq":12,"event":"AdStarted",...} gives 12, and digits too large for Int give
        // null.
        return SEQ_FIELD.find(raw.take(HEADER_LENGTH))?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun readEvent(raw: String): String? {
        return EVENT_FIELD.find(raw.take(HEADER_LENGTH))?.groupValues?.get(1)
    }

    // Fixed window, not sliding: with a window starting at 10000, messages up to 10999 count
    // against MAX_MESSAGES_PER_SECOND and the 201st is refused; the call at 11000 starts a new
    // window.
    private fun acceptRate(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - messageWindowStart >= 1_000) {
            messageWindowStart = now
            messagesInWindow = 0
        }
        messagesInWindow += 1
        return messagesInWindow <= MAX_MESSAGES_PER_SECOND
    }

    // The result is shouldOverrideUrlLoading's, where true cancels the load. Main-frame
    // navigations are always cancelled and reported only when loaded, not finished, HTTP and
    // tapped within the last second. Subframes are allowed until the page loads, afterwards only
    // https ones (case-insensitive). An exception also cancels.
    private fun handleNavigation(url: String?, isMainFrame: Boolean): Boolean {
        try {
            if (!isMainFrame) return pageLoaded && (url == null || !url.startsWith("https://", true))
            if (!finished && pageLoaded && url != null && isHttpUrl(url) && wasTappedRecently()) {
                events.onNavigation(url)
            } else {
                logDebug("Navigation without a tap blocked: $url", LOG_TAG)
            }
        } catch (t: Throwable) {
            StabilityHelper.logException(this, t)
        }
        return true
    }

    // URLs outside BASE_URL return null and load normally; anything under it gets an empty
    // text/plain response, and bridge URLs are also dispatched. A failure returns null.
    private fun interceptRequest(uri: Uri?): WebResourceResponse? {
        return try {
            val url = uri?.toString() ?: return null
            if (!url.startsWith(BASE_URL)) return null
            if (url.startsWith(BRIDGE_URL)) onBridgeRequest(uri)
            WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        } catch (t: Throwable) {
            StabilityHelper.logException(this, t)
            null
        }
    }

    // A blank shim makes check throw IllegalStateException, which load reports through
    // onLoadFailed. The session client is added only with OMID and the config is the literal null
    // without it; "</" is escaped so a value cannot close the enclosing script element.
    private fun hostPage(): String {
        val shim = RenlaRixAssetManager.getSpecificAssetContentSync(SHIM_FILE, context)
        check(!shim.isNullOrBlank()) { "$SHIM_FILE is missing" }
        val values = mapOf(
            "VPAID_SESSION_CLIENT" to omid?.let { "<script>${readAsset(SESSION_CLIENT_ASSET)}</script>" }.orEmpty(),
            "VPAID_SHIM" to shim,
            "VPAID_SCRIPT_URL" to JSONObject.quote(scriptUrl).replace("</", "<\\/"),
            "VPAID_OMID_CONFIG" to (omid?.let { omidConfig(it).toString().replace("</", "<\\/") } ?: "null")
        )
        // The lambda form inserts values literally, so $ or \ in them is not read as a group
        // reference; unknown placeholders stay as written.
        val page = PLACEHOLDER.replace(readAsset(TEMPLATE_ASSET)) {
            values[it.groupValues[1]] ?: it.value
        }
        // With OMID, injectServiceScript may rewrite the finished page.
        return omid?.injectServiceScript?.invoke(page) ?: page
    }

    private fun omidConfig(omid: VpaidOmidConfig) = JSONObject()
        .put("partner", omid.partnerName)
        .put("version", omid.partnerVersion)
        .put("verifications", JSONArray(omid.verifications.map { script ->
            JSONObject()
                .put("url", script.url)
                .put("vendor", script.vendorKey)
                .put("params", script.parameters)
        }))

    private fun readAsset(name: String): String {
        // Cached per asset name in the shared companion map, so later pages skip the read; the
        // concurrent map allows building pages on background threads.
        return assetCache.getOrPut(name) {
            context.assets.open(name).bufferedReader().use { it.readText() }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun createWebView(): WebView {
        return VpaidWebView(context).apply {
            // JavaScript on, file and content access off, no popups or mixed content; autoplay
            // needs no gesture until finish turns that back on.
            settings.apply {
                javaScriptEnabled = true
                allowContentAccess = false
                allowFileAccess = false
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            setBackgroundColor(Color.BLACK)
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // After finish every touch is consumed so the page gets none; otherwise the ACTION_UP
            // time is recorded and false lets the WebView handle the touch.
            setOnTouchListener { _, event ->
                if (finished) return@setOnTouchListener true
                if (event.action == MotionEvent.ACTION_UP) lastTapMillis = SystemClock.uptimeMillis()
                false
            }
            addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                safelyExec {
                    // Only size changes are reported, in dp; a move that keeps width and height is
                    // ignored.
                    val resized = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)
                    if (resized) {
                        events.onResized(
                            Utils.convertPxToDp(context, right - left),
                            Utils.convertPxToDp(context, bottom - top)
                        )
                    }
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    pageLoaded = true
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // A null request is treated as main frame, so it is cancelled.
                    return handleNavigation(request?.url?.toString(), request == null || request.isForMainFrame)
                }

                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    return interceptRequest(request?.url)
                }

                // Only the current view is torn down, without pausing media since its renderer is
                // gone; returning true tells the system the app handled the crash.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    safelyExec {
                        if (view != null && view == this@VpaidWebPage.view) {
                            releaseWebView(pauseMedia = false)
                            events.onGone()
                        }
                    }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun getDefaultVideoPoster(): Bitmap? {
                    // Falls back to a transparent 1x1 bitmap when the default poster is null, and
                    // to null if either step throws.
                    return runCatching { super.getDefaultVideoPoster() ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }.getOrNull()
                }
            }
        }
    }

    // Inner class so it can compare against the page's current view; after releaseWebView clears
    // view, visibility changes are no longer forwarded.
    @SuppressLint("ViewConstructor")
    private inner class VpaidWebView(context: Context) : WebView(context) {
        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            safelyExec {
                if (view === this) events.onVisibilityChanged(this, changedView)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "VPAID"
        /**
         * Requests under this origin are answered locally by interceptRequest.
         */
        private const val BASE_URL = "https://sdk-webview.example"
        private const val BRIDGE_URL = "$BASE_URL/vpaid/event"
        private const val SHIM_FILE = "vpaid.js"
        private const val SESSION_CLIENT_ASSET = "renlarix/omid-session-client-v1.js"
        private const val TEMPLATE_ASSET = "renlarix/vpaid_template.html"
        private val PLACEHOLDER = Regex("""\{(VPAID_[A-Z_]+)\}""")
        /**
         * Value read hands back when the script's answer is not a number.
         */
        private const val NOT_IMPLEMENTED = -2.0
        /**
         * Pauses current media, pauses anything that starts later through a capturing play
         * listener, makes play() reject, and repeats in every frame; errors such as cross-origin
         * frame access are ignored.
         */
        private val STOP_MEDIA_JS = """
            (function stopMedia(win) {
                try {
                    var stop = function (media) {
                        try { media.autoplay = false; media.pause(); } catch (e) {}
                    };
                    win.document.querySelectorAll('video,audio').forEach(stop);
                    win.document.addEventListener('play', function (e) { stop(e.target); }, true);
                    win.HTMLMediaElement.prototype.play = function () {
                        return Promise.reject(new win.DOMException('finished', 'NotAllowedError'));
                    };
                    for (var i = 0; i < win.frames.length; i++) {
                        stopMedia(win.frames[i]);
                    }
                } catch (e) {}
            })(window);
        """.trimIndent()
        /**
         * Prefix length scanned by readSeq and readEvent.
         */
        private const val HEADER_LENGTH = 80
        private const val MAX_OVER_RATE_LENGTH = 2048
        private val SEQ_FIELD = Regex(""""seq":(\d+)""")
        private val EVENT_FIELD = Regex(""""event":"(\w+)"""")
        @VisibleForTesting
        internal val assetCache = ConcurrentHashMap<String, String>()

        internal const val READ_TIMEOUT_MS = 2_000L
        internal const val TAP_WINDOW_MS = 1_000L
        internal const val SEQUENCE_GAP_TIMEOUT_MS = 250L
        /**
         * Counted in characters of the decoded d parameter.
         */
        internal const val MAX_MESSAGE_LENGTH = 16_384
        internal const val MAX_MESSAGES_PER_SECOND = 200
        /**
         * Lifecycle events still delivered over the rate limit; KNOWN_EVENTS adds the rest, and
         * any other name is dropped.
         */
        private val LIFECYCLE_EVENTS = setOf(
            "Ready",
            "LoadFailed",
            "Handshake",
            "HandshakeFailed",
            "AdLoaded",
            "AdStarted",
            "AdStopped",
            "AdSkipped",
            "AdImpression",
            "AdVideoStart",
            "AdVideoFirstQuartile",
            "AdVideoMidpoint",
            "AdVideoThirdQuartile",
            "AdVideoComplete",
            "AdPaused",
            "AdPlaying",
            "AdUserClose",
            "AdError"
        )
        private val KNOWN_EVENTS = LIFECYCLE_EVENTS + setOf(
            "AdSkippableStateChange",
            "AdSizeChange",
            "AdLinearChange",
            "AdDurationChange",
            "AdExpandedChange",
            "AdRemainingTimeChange",
            "AdVolumeChange",
            "AdClickThru",
            "AdInteraction",
            "AdUserAcceptInvitation",
            "AdUserMinimize",
            "AdLog"
        )
    }
}

/** Runs [block], logging and swallowing anything it throws. */
private inline fun safelyExec(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // Catches Throwable, so Errors are swallowed too.
        StabilityHelper.logException("[Automatically caught]", e)
    }
}
