/*
 * Drives a VPAID creative through a VpaidSession and connects its callbacks to player tracking,
 * Host lifecycle calls, OMID media events and an optional close button. The companion start checks
 * the media URL, builds the playback and calls load to create and load the session. Later, render
 * resolves the skip offset, applies mute, starts OMID and starts the session. Each session
 * callback runs inside runProtected, so any exception is logged and swallowed rather than
 * propagated. OMID media events fired while `start` waits for the creative's duration and volume
 * are queued and sent after it; finishOmidSession and releaseSession null their references, so
 * repeated stop, failure or destroy calls become no-ops.
 */
package com.renlarix.sdk.vpaid

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.annotation.VisibleForTesting
import com.renlarix.sdk.AdRendererConfig
import com.renlarix.sdk.AdRendererListener
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.ad.AdSkipOffsetResolver
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.internal.RtbLossReason
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.logError
import com.renlarix.sdk.omid.OmidFriendlyObstructionPurpose
import com.renlarix.sdk.omid.VpaidOmidBridge
import com.renlarix.sdk.omid.viewtree.ViewTreeInspector
import com.renlarix.sdk.rtb.ApiFramework
import com.renlarix.sdk.utils.UrlHandler
import com.renlarix.sdk.vast.VastAdRenderer.VastAdLifecycleEvent
import com.renlarix.videoplayer.VideoPlayer
import com.renlarix.videoplayer.model.VastError
import com.renlarix.videoplayer.model.VastLinear
import com.renlarix.videoplayer.model.VastMediaFile
import com.renlarix.videoplayer.model.VastTrackingEventType

/**
 * Plays a VPAID-only linear in a [VpaidSession]: resolves the VPAID script URL from the media
 * file, builds a [VpaidOmidConfig] from the OMID bridge's partner identity, and loads the session
 * with the ad's params.
 *
 * Lifecycle, creative callbacks, impression/error/completion, viewability, and the close button all
 * route through [Host].
 */
class VpaidPlayback @VisibleForTesting internal constructor(
    private val context: Context,
    private val config: AdRendererConfig,
    private val listener: AdRendererListener,
    private val host: Host,
    private val player: VideoPlayer,
    private val linear: VastLinear,
    // Nulled once the OMID session is finished.
    private var vpaidOmid: VpaidOmidBridge?
) {

    /**
     * Supplies the container that holds both the WebView and the close button. Its loaderView and
     * externalObstructions are registered as OMID friendly obstructions, and it receives every
     * playback outcome.
     */
    interface Host {
        val contentContainer: ViewGroup?
        val loaderView: View?
        val externalObstructions: List<View>

        /** Hands over the VPAID OMID bridge, if any. */
        fun takeVpaidOmidBridge(): VpaidOmidBridge?

        fun resolveMuted(): Boolean
        fun onCreativeMuteChanged(muted: Boolean)

        fun onLifecycleEvent(event: VastAdLifecycleEvent)
        fun onPreloaded()
        fun hideLoader()
        fun reportImpression()
        fun dispatchSkipAvailability()
        fun onClosed()
        /**
         * Reached from start when the URL is unusable, and from onFailure after the session has
         * been released.
         */
        fun onRuntimeError(reason: RtbLossReason)
    }

    /**
     * Assigned in load; null after releaseSession, which turns every later session?. call into a
     * no-op.
     */
    private var session: VpaidSession? = null
    private var closeButton: VpaidCloseButton? = null
    /**
     * Decides in onStopped whether a user close is tracked as closeLinear or as a skip.
     */
    private var videoComplete = false
    /**
     * Keeps onStopped from reporting a second skip when the creative already reported one.
     */
    private var skipReported = false
    /**
     * Set by the close button's onClosable callback; a later reveal then dispatches skip
     * availability directly instead of calling show() again.
     */
    private var closeButtonActive = false
    /**
     * True only while showCloseButtonWithoutReward is inside show(). If onClosable runs during
     * that call, it marks the button active without dispatching skip availability.
     */
    private var showingWithoutReward = false
    /**
     * NO_SKIP_OFFSET (-1) means no offset. Any value of 0 or more is milliseconds of played time.
     */
    private var skipOffsetMillis: Long = NO_SKIP_OFFSET
    private var skipOffsetReached = false
    /**
     * startOmidSession is called from both render and onLoaded, and this flag makes only the first
     * successful call take effect.
     */
    private var omidStarted = false
    /**
     * True from the request for start info until `start` is sent; fireOmidMedia queues events
     * while it is set.
     */
    private var omidMediaStartPending = false
    private val omidMediaEventsAfterStart = mutableListOf<Pair<String, Array<out Any>>>()
    private var viewTreeInspector: ViewTreeInspector? = null

    private val observableConfig get() = config.observableConfig

    fun render() {
        runProtected {
            // Only fullscreen ads get a skip offset. Otherwise onPlaybackTime never reveals the
            // button, and OMID `loaded` reports the ad as not skippable.
            skipOffsetMillis = if (config.isFullscreenAd) skipOffsetMillis(linear) else NO_SKIP_OFFSET
            session?.setMuted(host.resolveMuted())
            // For fullscreen ads this is where OMID starts. Non-fullscreen ads usually start it in
            // onLoaded, and the omidStarted guard makes a repeat call harmless.
            startOmidSession()
            session?.start()
        }
    }

    /** Returns false if a running session handled the close itself. */
    fun onCloseRequested(): Boolean {
        val current = session
        // With no session or a finished one, true tells the caller to handle the close. Otherwise
        // the running session is stopped and false is returned.
        return if (current == null || current.isFinished) {
            true
        } else {
            current.stopNow()
            false
        }
    }

    fun onAppPause() {
        runProtected {
            // The inspector stops before the session pauses, and onAppResume restarts it only
            // after the session resumes.
            viewTreeInspector?.stopObstructionsChecking()
            session?.onAppPause()
        }
    }

    fun onAppResume() {
        runProtected {
            session?.onAppResume()
            viewTreeInspector?.startObstructionsChecking()
        }
    }

    fun setMuted(muted: Boolean) {
        runProtected { session?.setMuted(muted) }
    }

    fun destroy() {
        // finishOmidSession must run before releaseSession, because flushing a pending `start`
        // needs the session to still exist.
        finishOmidSession()
        releaseSession()
        // The button reference is cleared even if destroy() throws.
        runProtected { closeButton?.destroy() }
        closeButton = null
    }

    // region Session

    private fun sessionListener(): VpaidSession.Listener = object : VpaidSession.Listener {
        override fun onViewCreated(view: WebView) {
            runProtected {
                // The WebView fills the container. The close button is added later, so it sits
                // after the WebView in child order and draws above it.
                host.contentContainer?.addView(
                    view, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                )
                if (config.isFullscreenAd) {
                    addCloseButton()
                }
            }
        }

        override fun onLoaded() {
            runProtected {
                host.onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_LOADED)
                // Non-fullscreen ads start OMID once loaded; fullscreen ads wait for render.
                if (!config.isFullscreenAd) {
                    startOmidSession()
                }
                host.onPreloaded()
            }
        }

        override fun onStarted() {
            runProtected {
                host.hideLoader()
                // An offset of 0 reveals the close button as soon as playback starts, without
                // waiting for onPlaybackTime.
                if (skipOffsetMillis == 0L) {
                    showCloseButtonNow()
                }
            }
        }

        override fun onImpression() {
            runProtected {
                // The player decides whether and when to run the callback that fires the OMID
                // impression.
                player.trackVpaidImpression { session?.fireOmid("impression") }
                host.reportImpression()
            }
        }

        override fun onVideoEvent(eventType: VastTrackingEventType) {
            runProtected {
                player.trackVpaidEvent(eventType)
                // Tracking and OMID go out for every event type; the when below only maps some
                // types to lifecycle events.
                fireOmidEvent(eventType)
                when (eventType) {
                    VastTrackingEventType.start -> {
                        host.onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_STARTED)
                        if (config.isFullscreenAd) {
                            // Fullscreen ads also track playerExpand and fullscreen right after
                            // start.
                            player.trackVpaidEvent(VastTrackingEventType.playerExpand)
                            player.trackVpaidEvent(VastTrackingEventType.fullscreen)
                        }
                    }
                    VastTrackingEventType.firstQuartile ->
                        host.onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_FIRST_QUARTILE)
                    VastTrackingEventType.midpoint ->
                        host.onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_MIDPOINT)
                    VastTrackingEventType.thirdQuartile ->
                        host.onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_THIRD_QUARTILE)
                    VastTrackingEventType.skip -> {
                        // Set before onStopped can run, so a later user close does not repeat the
                        // skip.
                        skipReported = true
                        host.onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_SKIPPED)
                    }
                    else -> Unit
                }
            }
        }

        override fun onVolumeChanged(volume: Double) {
            // Queued behind OMID `start` if it is still pending.
            runProtected { fireOmidMedia("volumeChange", volume.toFloat()) }
        }

        override fun onCreativeMuteChanged(muted: Boolean) {
            runProtected { host.onCreativeMuteChanged(muted) }
        }

        override fun onProgress(elapsedMillis: Long, durationMillis: Long) {
            runProtected { player.trackVpaidProgress(elapsedMillis, durationMillis) }
        }

        override fun onPlaybackTime(playingMillis: Long) {
            // Reveals the close button once the played time reaches the skip offset.
            runProtected {
                // Fires once. With offset 5000, a playing time of 4900 does nothing and 5000
                // reveals the button. An offset of -1 never matches.
                if (!skipOffsetReached && skipOffsetMillis >= 0 &&
                    playingMillis >= skipOffsetMillis
                ) {
                    skipOffsetReached = true
                    showCloseButtonNow()
                }
            }
        }

        override fun onVideoComplete() {
            runProtected {
                videoComplete = true
                // With a close button, revealing it dispatches skip availability once.
                if (closeButton == null) host.dispatchSkipAvailability()
                showCloseButtonNow()
            }
        }

        override fun onCreativePauseTimeout() {
            // The creative hasn't ended, so reveal the close button without dispatching skip
            // availability.
            runProtected { showCloseButtonWithoutReward() }
        }

        override fun onClickThru(url: String?, playerHandles: Boolean) {
            runProtected {
                // If the player returns no URL, the creative's URL is used, or an empty string
                // when that is null too.
                val resolvedUrl = player.trackVpaidClickThrough(url, playerHandles)
                fireOmidMedia("click")
                listener.onAdClicked(resolvedUrl ?: url.orEmpty())
            }
        }

        override fun onNavigation(url: String) {
            runProtected { UrlHandler.openBrowser(url, context) }
        }

        override fun onStopped(userClosed: Boolean) {
            runProtected {
                // A user close after completion tracks closeLinear. A user close before completion
                // with no skip yet goes through onVideoEvent(skip), which tracks it, fires OMID
                // `skipped` and sends VAST_VIDEO_SKIPPED. A stop not caused by the user adds
                // neither.
                if (userClosed && videoComplete) {
                    player.trackVpaidEvent(VastTrackingEventType.closeLinear)
                } else if (userClosed && !skipReported) {
                    onVideoEvent(VastTrackingEventType.skip)
                }
                // VAST_VIDEO_COMPLETED is sent on every stop, whether or not the video finished or
                // was skipped.
                host.onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_COMPLETED)
                finishOmidSession()
                // Only fullscreen ads report closing to the host.
                if (config.isFullscreenAd) {
                    host.onClosed()
                }
            }
        }

        override fun onFailure(failure: VpaidFailure) {
            runProtected {
                logError(failure.message, LOG_TAG)
                listener.onRendererError(failure.message)
                player.trackVpaidError(VastError.VPAID_GENERAL_ERROR)
                // OMID is finished while the session still exists, so a pending `start` can flush.
                // The session is then released, and only after that does the host get the loss
                // reason.
                finishOmidSession()
                releaseSession()
                host.onRuntimeError(failure.lossReason)
            }
        }
    }

    // endregion

    // region OMID

    private fun omidConfig(): VpaidOmidConfig? = runProtected {
        // If the bridge, partner name or partner version is missing, the session loads with no
        // OMID config.
        val bridge = vpaidOmid ?: return@runProtected null
        val partnerName = bridge.partnerName ?: return@runProtected null
        val partnerVersion = bridge.partnerVersion ?: return@runProtected null
        VpaidOmidConfig(
            partnerName = partnerName,
            partnerVersion = partnerVersion,
            verifications = player.vpaidOmidVerificationScripts(),
            injectServiceScript = { html -> bridge.injectServiceScript(html) }
        )
    }

    private fun startOmidSession() = runProtected {
        if (omidStarted) {
            return@runProtected
        }
        val bridge = vpaidOmid ?: return@runProtected
        val mfSession = session ?: return@runProtected
        // If there is no view yet, this returns without setting omidStarted, so a later call can
        // retry.
        val webView = mfSession.view ?: return@runProtected
        // Set before the bridge calls, so if one throws, the start is not attempted again.
        omidStarted = true
        bridge.initAdSession(context, webView)
        addFriendlyObstructions(bridge)
        bridge.startAdSession()
        val hasSkipOffset = skipOffsetMillis >= 0
        // Sends the skippable flag, the offset in seconds (5000 ms gives 5.0f; no offset gives
        // false and 0f) and a trailing true.
        mfSession.fireOmid(
            "loaded",
            hasSkipOffset,
            if (hasSkipOffset) skipOffsetMillis / 1000f else 0f,
            true
        )
        // The inspector reports view-tree obstruction changes to onObstructionsChanged until
        // stopped.
        viewTreeInspector = ViewTreeInspector(
            webView,
            object : ViewTreeInspector.ObstructionsChangeListener {
                override fun onChanged(obstructions: List<View>?) {
                    onObstructionsChanged(obstructions)
                }
            }).also { it.startObstructionsChecking() }
    }

    /** Registers the close button, the visible loader, and the host's own views. */
    private fun addFriendlyObstructions(bridge: VpaidOmidBridge) {
        // The close button is registered only if it already exists at this point.
        closeButton?.let {
            bridge.addFriendlyObstruction(it, OmidFriendlyObstructionPurpose.CLOSE_AD, null)
        }
        host.loaderView?.let {
            // The loader is registered only while it is visible.
            if (it.visibility == View.VISIBLE) {
                bridge.addFriendlyObstruction(it, OmidFriendlyObstructionPurpose.OTHER, null)
            }
        }
        host.externalObstructions.forEach {
            bridge.addFriendlyObstruction(it, OmidFriendlyObstructionPurpose.OTHER, null)
        }
    }

    private fun onObstructionsChanged(obstructions: List<View>?) = runProtected {
        val bridge = vpaidOmid ?: return@runProtected
        // Rebuilds the full set: unknown reported views are added as NOT_VISIBLE, then the known
        // views are re-added with their own purposes.
        bridge.removeAllFriendlyObstructions()
        obstructions?.filterNot { isKnownObstruction(it) }?.forEach {
            bridge.addFriendlyObstruction(it, OmidFriendlyObstructionPurpose.NOT_VISIBLE, null)
        }
        addFriendlyObstructions(bridge)
    }

    private fun isKnownObstruction(view: View): Boolean =
        view === closeButton || view === host.loaderView || view in host.externalObstructions

    private fun stopViewTreeInspector() = runProtected {
        viewTreeInspector?.stopObstructionsChecking()
        viewTreeInspector = null
    }

    /** Forwards tracking events that have an OMID media event; others are ignored. */
    private fun fireOmidEvent(eventType: VastTrackingEventType) {
        // Without a session, no OMID event is fired or queued.
        val mfSession = session ?: return
        when (eventType) {
            VastTrackingEventType.start -> fireOmidStart(mfSession)
            VastTrackingEventType.firstQuartile,
            VastTrackingEventType.midpoint,
            VastTrackingEventType.thirdQuartile,
            VastTrackingEventType.complete,
            VastTrackingEventType.pause,
            VastTrackingEventType.resume -> fireOmidMedia(eventType.name)
            VastTrackingEventType.skip -> fireOmidMedia("skipped")
            else -> Unit
        }
    }

    // OMID media `start` carries the creative's duration/volume, read from the creative; every
    // media event fired before it is sent is queued behind it.
    private fun fireOmidStart(mfSession: VpaidSession) {
        // Set before the request, so events fired before the reply are queued. If the reply comes
        // at once, sendOmidStart clears the flag right away.
        omidMediaStartPending = true
        mfSession.readStartInfo { duration, volume -> sendOmidStart(mfSession, duration, volume) }
    }

    /**
     * If `start` is still waiting for the creative's reply, sends it with fallback duration/volume
     * so that it and the queued events go out before the OMID session finishes.
     */
    private fun flushOmidStart() = runProtected {
        // Does nothing when `start` has already been sent or was never requested.
        if (!omidMediaStartPending) return@runProtected
        val mfSession = session ?: return@runProtected
        mfSession.fallbackStartInfo { duration, volume ->
            sendOmidStart(mfSession, duration, volume)
        }
    }

    private fun sendOmidStart(mfSession: VpaidSession, duration: Float, volume: Float) {
        // `start` is sent at most once, whichever reply arrives first.
        if (!omidMediaStartPending) return
        // Cleared before sending, so a late second reply finds nothing pending.
        omidMediaStartPending = false
        mfSession.fireOmid("start", duration, volume)
        // Queued events are replayed in the order they were fired, then the queue is cleared.
        omidMediaEventsAfterStart.forEach { (event, args) -> mfSession.fireOmid(event, *args) }
        omidMediaEventsAfterStart.clear()
    }

    private fun fireOmidMedia(event: String, vararg args: Any) {
        if (omidMediaStartPending) {
            // The arguments are stored with the name so the replay sends them unchanged.
            omidMediaEventsAfterStart.add(event to args)
            return
        }
        session?.fireOmid(event, *args)
    }

    /**
     * Flushes a pending `start`, stops the view tree inspector, then finishes the bridge and drops
     * it. Called from stop, failure and [destroy].
     */
    private fun finishOmidSession() {
        // The flush runs first, while the bridge is still open to receive `start`.
        flushOmidStart()
        stopViewTreeInspector()
        runProtected { vpaidOmid?.finishAdSession() }
        // Dropped even if finishing threw, so later calls find no bridge.
        vpaidOmid = null
    }

    private fun releaseSession() {
        runProtected { session?.destroy() }
        session = null
    }

    // endregion

    // region Close button

    private fun addCloseButton() = runProtected {
        // Without a container no button is created, and every later reveal returns early.
        val container = host.contentContainer ?: return@runProtected
        closeButton = VpaidCloseButton(
            context = context,
            onClosable = {
                closeButtonActive = true
                if (!showingWithoutReward) {
                    // This dispatch is skipped only while a reveal without reward is in progress.
                    host.dispatchSkipAvailability()
                }
            },
            onClose = { onCloseTapped() }
        ).also {
            container.addView(
                it, RelativeLayout.LayoutParams(it.sizePx, it.sizePx).apply {
                    // Pins the button to the container's top-right corner.
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                }
            )
        }
    }

    /** Resolves the skip offset from the VAST offset and the force/block config values. */
    private fun skipOffsetMillis(linear: VastLinear): Long {
        // A missing config or key passes -1 to the resolver.
        val force = observableConfig?.getFloatValue(ObservableConfigKey.FORCE_SKIP_SECONDS, -1f) ?: -1f
        val block = observableConfig?.getFloatValue(ObservableConfigKey.BLOCK_SKIP_SECONDS, -1f) ?: -1f
        val resolved = AdSkipOffsetResolver.resolveAdSkipOffset(
            vastSkipOffsetSec = vastSkipOffsetSec(linear),
            forceSkipOffsetSec = force,
            maxSkipOffsetSec = block
        )
        // Any negative result means no offset; otherwise seconds become milliseconds. For example,
        // 5.5 gives 5500 and 0 gives 0, which reveals the button on start.
        return if (resolved == -1f || resolved < 0) NO_SKIP_OFFSET else (resolved * 1000).toLong()
    }

    private fun vastSkipOffsetSec(linear: VastLinear): Float? {
        val skipOffset = linear.skipOffset ?: return null
        // A missing duration passes 0 when converting the VAST offset.
        val durationMillis = linear.duration?.valueInMillis ?: 0L
        val sec = skipOffset.getValueInMillisForDuration(durationMillis) / 1000f
        // An offset of zero or less counts as no VAST offset.
        return sec.takeIf { it > 0 }
    }

    private fun showCloseButtonNow() {
        val button = closeButton ?: return
        if (closeButtonActive) {
            // Already revealed (e.g. by the creativePause fallback) — still dispatch the reward
            // flag, since this reveal carries it.
            host.dispatchSkipAvailability()
        } else {
            // First reveal. Dispatching skip availability is left to the button's onClosable
            // callback.
            button.show()
        }
    }

    /** Reveals the close button without dispatching skip availability. */
    private fun showCloseButtonWithoutReward() {
        val button = closeButton ?: return
        // A button that is already revealed is left alone, and nothing is dispatched.
        if (closeButtonActive) return
        showingWithoutReward = true
        try {
            button.show()
        } finally {
            // Reset in finally, so a throwing show() cannot leave later reveals without their
            // reward dispatch.
            showingWithoutReward = false
        }
    }

    private fun onCloseTapped() {
        logDebug("Close button clicked", LOG_TAG)
        // With no session, the tap has no effect.
        session?.userClose()
    }

    // endregion

    companion object {
        private const val LOG_TAG = "VPAID"
        private const val NO_SKIP_OFFSET = -1L
        /**
         * Used when the media file has no bitrate or one of 0 or less.
         */
        private const val DEFAULT_BITRATE_KBPS = 1000

        /**
         * Starts VPAID playback for a linear whose media files are VPAID-only. Returns null —
         * after reporting the mediafilesunsupported error and a runtime error to the host — when
         * the media file has no loadable https URL.
         */
        fun start(
            context: Context,
            config: AdRendererConfig,
            listener: AdRendererListener,
            host: Host,
            player: VideoPlayer,
            mediaFile: VastMediaFile,
            linear: VastLinear
        ): VpaidPlayback? {
            // A plain-http URL is upgraded first. The result must then have an https scheme and a
            // non-empty host, or playback is not created.
            val scriptUrl = mediaFile.url?.toHttps()?.takeIf { it.isLoadableScriptUrl() }
            if (scriptUrl == null) {
                player.trackVpaidError(VastError.MEDIAFILES_UNSUPPORTED)
                host.onRuntimeError(RtbLossReason.MEDIA_FILE_NOT_FOUND)
                return null
            }
            logDebug("VPAID-only linear, handing off to VPAID: $scriptUrl", LOG_TAG)
            // The host's OMID bridge is taken once here and owned by this playback from then on.
            val playback = VpaidPlayback(
                context, config, listener, host, player, linear, host.takeVpaidOmidBridge()
            )
            playback.load(scriptUrl, mediaFile)
            return playback
        }

        private fun String.toHttps(): String =
            if (startsWith("http://", ignoreCase = true)) "https://" + substring("http://".length) else this

        private fun String.isLoadableScriptUrl(): Boolean {
            val uri = Uri.parse(this)
            // The scheme check ignores case, and a missing host fails the check.
            return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()
        }
    }

    private fun load(scriptUrl: String, mediaFile: VastMediaFile) {
        // Missing ad parameters are passed as an empty string.
        val adParameters = linear.adParameters.orEmpty()
        val viewMode = if (config.isFullscreenAd) "fullscreen" else "normal"
        // Fullscreen passes no size; other ads pass the configured width and height as adSizeDp.
        val size = if (config.isFullscreenAd) {
            null
        } else {
            Point(config.adWidth, config.adHeight)
        }
        // For example, a bitrate of 0 or null becomes 1000.
        val bitrateKbps = mediaFile.bitrate?.takeIf { it > 0 } ?: DEFAULT_BITRATE_KBPS
        val vpaidSession = VpaidSession(
            context = context,
            scriptUrl = scriptUrl,
            adParameters = adParameters,
            viewMode = viewMode,
            adSizeDp = size,
            desiredBitrateKbps = bitrateKbps,
            vastDurationMillis = linear.duration?.valueInMillis,
            omid = omidConfig(),
            listener = sessionListener()
        )
        session = vpaidSession
        // The VPAID2 framework is reported before the session starts loading.
        listener.onCreativeApiFrameworkChanged(ApiFramework.VPAID2)
        // The native player view is hidden, since the WebView shows the creative.
        player.visibility = View.GONE
        vpaidSession.load()
    }
}

/** Runs [block], logging and swallowing any exception; returns null if it threw. */
private inline fun <T> runProtected(block: () -> T): T? =
    try {
        block()
    } catch (t: Throwable) {
        StabilityHelper.logException("[Automatically caught]", t)
        null
    }
