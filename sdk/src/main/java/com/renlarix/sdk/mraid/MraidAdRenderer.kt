/*
 * Shows an MRAID creative. preload builds a container that holds a JavaScript-enabled WebView and
 * a close button, then loads the template asset with an environment script and the markup.
 * onAdmLoaded moves the state from loading to default and turns on evaluate, the only path by
 * which the renderer talks to the page. Creative commands come back through shouldOverrideUrl or
 * handleBridgeCallFromFetch and end in handleBridgeCall. expand and collapse move between default
 * and expanded and tell the listener about fullscreen changes, while render and destroy start and
 * end OMID measurement and obstruction tracking.
 */
package com.renlarix.sdk.mraid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.renlarix.sdk.AdLifecycleEvent
import com.renlarix.sdk.AdRendererConfig
import com.renlarix.sdk.AdRendererListener
import com.renlarix.sdk.BaseAdRenderer
import com.renlarix.sdk.CloseConfigResponse
import com.renlarix.sdk.ExtendedAdType
import com.renlarix.sdk.PositionType
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.ad.rendering.ExtendedController
import com.renlarix.sdk.assetsmanager.RenlaRixAssetManager
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.internal.RtbLossReason
import com.renlarix.sdk.logError
import com.renlarix.sdk.mraid.ext.PullTabAdController
import com.renlarix.sdk.omid.MraidOmidBridge
import com.renlarix.sdk.omid.OmidFriendlyObstructionPurpose
import com.renlarix.sdk.omid.OmidService
import com.renlarix.sdk.omid.viewtree.ViewTreeInspector
import com.renlarix.sdk.rtb.ApiFramework
import com.renlarix.sdk.utils.PositionUtils
import com.renlarix.sdk.utils.UrlHandler
import com.renlarix.sdk.utils.WebViewUtils
import com.renlarix.sdk.vast.VastAdRenderer
import org.json.JSONObject

/**
 * Renders MRAID markup in a WebView. The creative's mraid calls arrive as mraid://<command>?<params>
 * navigations or as fetches of <base URL>/mraid/<command>?<params>.
 */
class MraidAdRenderer(context: Context, config: AdRendererConfig, listener: AdRendererListener) :
    BaseAdRenderer<MraidOmidBridge>(context, config, listener) {

    /**
     * PULLTAB makes createExtendedController return a PullTabAdController.
     */
    enum class MraidExtendedAdType : ExtendedAdType {
        PULLTAB
    }

    var webView: WebView? = null
        private set
    /**
     * Always one of the STATE_ constants: loading until onAdmLoaded sets default, and after that
     * only expand and collapse change it.
     */
    private var mraidState = STATE_LOADING
    private var viewTreeInspector: ViewTreeInspector? = null
    /**
     * Uptime of the last finger lift on the WebView, null until the first tap;
     * isClickThroughAllowed reads it.
     */
    private var lastTapMillis: Long? = null

    /** The ad's position and size on screen, in dp. */
    var currentPosition = IntArray(4)
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun preload(adm: String) {
        val container = MraidAdRendererContainer(context, this)
        this.container = container
        val webView = WebView(context)
        this.webView = webView
        // JavaScript must be on, because every evaluate call and the creative's mraid calls run as
        // page script.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = MraidWebViewClient(webView, this)
        webView.webChromeClient = MraidWebChromeClient()
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) lastTapMillis = SystemClock.uptimeMillis()
            // Returning false lets the WebView still handle the touch; the listener only records
            // the time.
            false
        }
        // Size and position are sent again only after load and only when width or height changed;
        // a move that keeps the size, such as left going from 0 to 10 with width 320 both times,
        // posts nothing.
        container.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (admLoaded && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                handler.post(MaxSizeAndPositionRunnable(webView, this, false))
            }
        }
        container.addView(webView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The button is added after the WebView, so it is drawn above it, in the top-right corner.
        addCloseButton(container)
        // The bridge exists only if OMID was active at preload; render and destroy skip OMID work
        // when it is null.
        if (OmidService.isActive()) {
            omidBridge = MraidOmidBridge(context)
        }
        RenlaRixAssetManager.getSpecificAssetContent(TEMPLATE_ASSET, context, AdmResultCallback("", environmentSetup(), this, adm))
    }

    private fun environmentSetup(): String {
        // For a fullscreen config the page sees window.MRAID_ENV with version 3.0 and
        // placementType interstitial; any other config gets inline.
        val env = JSONObject()
            .put("version", MRAID_VERSION)
            .put("sdk", "RenlaRix")
            .put("sdkVersion", BuildConfig.LIBRARY_VERSION)
            .put("appId", context.packageName)
            .put("placementType", if (config.isFullscreenAd) "interstitial" else "inline")
        return "<script>window.MRAID_ENV = $env;</script>"
    }

    private fun addCloseButton(container: RelativeLayout) {
        val button = TextView(context)
        button.text = "Close"
        button.setTextColor(Color.WHITE)
        button.setBackgroundColor(Color.argb(0xCC, 0x20, 0x20, 0x20))
        // 8 dp of horizontal padding and half that, 4 dp, of vertical padding.
        val padding = Utils.convertDpToPx(context, 8)
        button.setPadding(padding, padding / 2, padding, padding / 2)
        button.setOnClickListener {
            // A failure in close is logged here and does not escape the click handler.
            try {
                close()
            } catch (e: Throwable) {
                StabilityHelper.logException(this, e)
            }
        }
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        container.addView(button, PositionUtils.addPositionRules(params, CloseConfigResponse(PositionType.tr)))
        closeBtn = button
    }

    override fun createExtendedController(activity: Activity): ExtendedController? =
        when (config.extendedAdType) {
            MraidExtendedAdType.PULLTAB -> PullTabAdController()
            VastAdRenderer.VastExtendedAdType.THUMBNAIL -> createThumbnailAdController(activity)
            else -> null
        }

    override fun onConfigValueChanged(key: ObservableConfigKey, value: Any?) {
        super.onConfigValueChanged(key, value)
        // A true value expands and anything else, including null, collapses; each does nothing
        // unless the state matches.
        if (key == ObservableConfigKey.FULLSCREEN) {
            if (value == true) expand() else collapse()
        }
    }

    override fun render(activity: Activity) {
        super.render(activity)
        // Like every evaluate call, this is dropped if the markup has not loaded yet.
        evaluate("mraid.bridge.setViewable(true);")
        // With no WebView (after destroy) or no OMID bridge, render stops here, so no session or
        // inspector starts.
        val webView = webView ?: return
        sendDefaultPositionWhenLaidOut(webView)
        val bridge = omidBridge ?: return
        bridge.startSession(webView)
        viewTreeInspector = ViewTreeInspector(webView, ImpressionObstructionsListener(bridge, webView, this))
            .also { it.startObstructionsChecking() }
    }

    /** Called when the page has loaded: the creative gets its state and ready event. */
    fun onAdmLoaded() {
        // Repeated load notifications are ignored.
        if (admLoaded) return
        // admLoaded is set before evaluate, because evaluate would drop the state and ready
        // scripts while it is false.
        admLoaded = true
        mraidState = STATE_DEFAULT
        evaluate("mraid.bridge.setState('$STATE_DEFAULT');mraid.bridge.fireReady();")
        webView?.let { handler.post(MaxSizeAndPositionRunnable(it, this, true)) }
        extendedController?.onAdmLoaded()
        listener.onPreloadStatusChange(true)
    }

    /** The page learns where the ad is on screen once the ad is laid out in its activity. */
    private fun sendDefaultPositionWhenLaidOut(webView: WebView) {
        webView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself, so it runs only on the first layout after render;
                // this@MraidAdRenderer is needed because inside the object, this is the listener.
                webView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                handler.post(MaxSizeAndPositionRunnable(webView, this@MraidAdRenderer, true))
            }
        })
    }

    fun shouldOverrideUrl(url: String?): Boolean {
        // A null URL is swallowed: returning true keeps the WebView from loading anything.
        if (url == null) return true
        val uri = Uri.parse(url)
        // mraid: URLs are commands and every other URL opens outside; because the method always
        // returns true, the WebView itself never navigates.
        if (uri.scheme == BRIDGE_SCHEME) {
            handleBridgeCall(uri)
        } else {
            openClickThrough(url, url)
        }
        return true
    }

    /** Answers a bridge fetch at once and runs the call on the main thread. */
    fun handleBridgeCallFromFetch(uri: Uri): WebResourceResponse? {
        val path = uri.path
        // Only fetches to the BASE_URL host under /mraid/ are handled; returning null lets the
        // WebView load any other URL normally.
        if (uri.host != Uri.parse(WebViewUtils.BASE_URL).host || path == null || !path.startsWith(FETCH_PATH)) {
            return null
        }
        val query = uri.encodedQuery?.let { "?$it" } ?: ""
        handler.post(HandleBridgeCallRunnable(this, Uri.parse("$BRIDGE_SCHEME://${path.removePrefix(FETCH_PATH)}$query")))
        // The page gets an empty JSON answer at once; the command's outcome is not part of it.
        return WebResourceResponse("application/json", "UTF-8", "{}".byteInputStream())
    }

    fun handleBridgeCall(uri: Uri) {
        // An open command without a url parameter or a recent tap does nothing. An unknown command
        // sends the page fireError with unsupported and the command name, both quoted by
        // JSONObject.quote into valid script strings; a null host becomes an empty name.
        when (uri.host) {
            "close" -> close()
            "open" -> uri.getQueryParameter("url")?.takeIf { isClickThroughAllowed() }?.let { openClickThrough(it, uri.toString()) }
            "expand" -> expand()
            else -> evaluate("mraid.bridge.fireError(${JSONObject.quote("unsupported")}, ${JSONObject.quote(uri.host ?: "")});")
        }
    }

    /**
     * As for the page's own navigations: a tap on the ad just before, unless the config allows
     * click-throughs without one.
     */
    private fun isClickThroughAllowed(): Boolean =
        lastTapMillis?.let { SystemClock.uptimeMillis() - it <= TAP_WINDOW_MS } == true ||
            observableConfig?.getBooleanValue(ObservableConfigKey.ALLOW_CLICKTHROUGH_WITHOUT_TAP, false) == true

    private fun openClickThrough(processedUrl: String, url: String) {
        // The action gets the processed URL and the original, and it runs only after the browser
        // has been asked to open.
        val clickThroughAction = ClickThroughAction(processedUrl, this, context, url)
        UrlHandler.openBrowser(processedUrl, context)
        clickThroughAction()
    }

    private fun expand() {
        // Expand works only from default, so a call while loading or already expanded neither
        // changes state nor notifies the listener again.
        if (mraidState != STATE_DEFAULT) return
        setMraidState(STATE_EXPANDED)
        listener.onFullscreenChanged(true)
    }

    override fun close() {
        // When expanded, close only collapses; a second close reaches super.close.
        if (!collapse()) super.close()
    }

    /** An expanded ad returns to its default state; false if it was not expanded. */
    private fun collapse(): Boolean {
        if (mraidState != STATE_EXPANDED) return false
        setMraidState(STATE_DEFAULT)
        listener.onFullscreenChanged(false)
        return true
    }

    private fun setMraidState(state: String) {
        mraidState = state
        // The page learns the new state only if the markup has loaded, since evaluate drops it
        // otherwise.
        evaluate("mraid.bridge.setState('$state');")
    }

    override fun onAdLifecycleEvent(event: AdLifecycleEvent) {
        super.onAdLifecycleEvent(event)
        // A revealed pull tab reports fullscreen to the listener but leaves mraidState unchanged.
        if (event == PullTabAdController.PullTabAdLifecycleEvent.PULLTAB_CHANGE_STATE_TO_REVEALED) {
            listener.onFullscreenChanged(true)
        }
    }

    fun handleCriticalAssetFailure(assetName: String) {
        logError("Missing SDK asset $assetName", "MRAID")
        // A missing asset is logged and then reported as an internal runtime error.
        onAdRuntimeError(RtbLossReason.INTERNAL_ERROR)
    }

    fun setCurrentPosition(width: Int, height: Int, x: Int, y: Int) {
        // Arguments arrive as width, height, x, y but are stored as x, y, width, height:
        // setCurrentPosition(320, 50, 0, 100) gives [0, 100, 320, 50].
        currentPosition = intArrayOf(x, y, width, height)
    }

    @Suppress("FunctionName")
    fun bridge_NotifySizeChangeEvent(width: Int, height: Int) {
        evaluate("mraid.bridge.notifySizeChange($width, $height);")
    }

    fun onExposureChanged(exposurePercentage: Double) {
        // The exposure goes to the page first, then size and position are sent again after the
        // current call returns.
        evaluate("mraid.bridge.setExposure($exposurePercentage);")
        webView?.let { handler.post(MaxSizeAndPositionRunnable(it, this, false)) }
    }

    fun updateCloseBtnAsOmidFriendlyObstruction() {
        // Does nothing when there is no close button or no OMID bridge.
        closeBtn?.let { omidBridge?.addFriendlyObstruction(it, OmidFriendlyObstructionPurpose.CLOSE_AD, null) }
    }

    fun addRegisteredExternalFriendlyObstructions() {
        externalFriendlyObstructions.forEach { omidBridge?.addFriendlyObstruction(it, OmidFriendlyObstructionPurpose.OTHER, null) }
    }

    private fun evaluate(script: String) {
        // Scripts are dropped before load and after destroy, and their results are ignored.
        if (admLoaded) webView?.evaluateJavascript(script, null)
    }

    override fun destroy() {
        // super.destroy runs first; then obstruction checks stop, the OMID session finishes, and
        // only then is the WebView detached and destroyed.
        super.destroy()
        viewTreeInspector?.stopObstructionsChecking()
        viewTreeInspector = null
        omidBridge?.finishSession()
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
    }

    companion object {
        private const val TEMPLATE_ASSET = "renlarix/mraid_template.html"
        private const val MRAID_VERSION = "3.0"
        private const val BRIDGE_SCHEME = "mraid"
        private const val FETCH_PATH = "/mraid/"
        private const val STATE_LOADING = "loading"
        private const val STATE_DEFAULT = "default"
        private const val STATE_EXPANDED = "expanded"
        private const val TAP_WINDOW_MS = 1_000L

        @JvmStatic
        fun getSupportedApiFrameworks(): List<ApiFramework> = listOf(ApiFramework.MRAID_2, ApiFramework.MRAID_3)
    }
}
