/*
 * Drives one VPAID creative in a page channel through load, handshake, initAd, startAd, playback
 * and stop, and reports the outcome to a Listener. Public calls such as load, start, stop,
 * userClose and the app pause/resume hooks, together with page events arriving through dispatch,
 * all move the single state field. Each lifecycle step arms the one shared step timeout, which the
 * next expected event either cancels or replaces. Mute and progress helpers read that state
 * through callbacks. Every ending goes through finishStopped, fail, stopNow or destroy, and each
 * of these sets FINISHED so that later events and calls do nothing.
 */
package com.renlarix.sdk.vpaid

import android.content.Context
import android.graphics.Point
import android.view.View
import android.webkit.WebView
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.logDebug
import com.renlarix.videoplayer.model.VastTrackingEventType
import org.json.JSONArray
import org.json.JSONObject

/**
 * VPAID session state machine: load → Ready → Handshake → initAd → AdLoaded → startAd →
 * AdStarted → quartiles → complete → stop → FINISHED. Creative events arrive through
 * [VpaidChannel.Events]; calls into the page go through the `window.mfvpaid` helpers.
 *
 * Timers go through [globalHandler]; finish callbacks are posted to the next main-loop task.
 */
class VpaidSession(
    private val context: Context,
    scriptUrl: String,
    private val adParameters: String,
    private val viewMode: String,
    private val adSizeDp: Point?,
    private val desiredBitrateKbps: Int,
    private val vastDurationMillis: Long?,
    private val omid: VpaidOmidConfig?,
    private val listener: Listener,
    createChannel: (VpaidChannel.Events) -> VpaidChannel = { events ->
        VpaidWebPage(context, scriptUrl, omid, events)
    }
) {
    // Values follow lifecycle order. FINISHED is terminal: dispatch drops every event once it is
    // reached, and fail and finishStopped become no-ops. Because load only acts from IDLE, a
    // finished session cannot be loaded again.
    enum class State { IDLE, LOADING, HANDSHAKING, INITIALIZING, LOADED, STARTING, STARTED, STOPPING, FINISHED }

    // At most one of onStopped or onFailure is delivered per session, because the first of fail,
    // finishStopped or stopNow sets FINISHED and the others then return.
    interface Listener {
        fun onViewCreated(view: WebView)
        fun onLoaded()
        fun onStarted()
        fun onImpression()
        fun onVideoEvent(eventType: VastTrackingEventType)
        fun onVolumeChanged(volume: Double)
        fun onCreativeMuteChanged(muted: Boolean)
        fun onProgress(elapsedMillis: Long, durationMillis: Long)
        fun onPlaybackTime(playingMillis: Long)
        fun onVideoComplete()
        fun onCreativePauseTimeout()
        fun onClickThru(url: String?, playerHandles: Boolean)
        fun onNavigation(url: String)
        fun onStopped(userClosed: Boolean)
        fun onFailure(failure: VpaidFailure)
    }

    // Read by the mute and progress helpers at call time, so every state change affects what they
    // do next.
    private var state = State.IDLE
    // Set only by destroy. notifyFinished checks it so that finish callbacks already posted never
    // reach the listener afterwards.
    private var released = false
    // Becomes true in start and never resets. It gates post-start events and resizes, and it
    // decides whether stop must send stopAd or can finish at once.
    private var startAdSent = false
    // Lets AdSkipped send stopAd exactly once after userClose chose skipAd.
    private var stopAdSent = false
    // The size passed to initAd. start compares it with the current layout to decide whether
    // resizeAd is needed.
    private var initAdSize: SizeDp? = null
    // Last value from AdSkippableStateChange. When it is true, userClose sends skipAd instead of
    // stopAd.
    private var skippable = false

    // Video milestones fire once each, even if a creative fires them twice.
    internal var videoStarted = false
    private var videoCompleted = false
    // Pauses from the creative and from the SDK are tracked separately. Progress stays paused
    // while either flag is true.
    private var creativePaused = false
    private var pausedBySdk = false
    // Stored by awaitStopped, so a later AdStopped, the stop timeout or stopNow report the reason
    // that began the stop. It is false if no stop began.
    private var userClosed = false
    // Names of events already handled through once. The set is never cleared.
    private val firedOnce = mutableSetOf<String>()

    // The single pending timer for the current step. Scheduling a new step cancels the old one;
    // for example, Ready replaces the 10 s load timeout with the 2 s handshake timeout.
    internal var stepTimeout: Runnable? = null
    private var resumeTimeout: Runnable? = null
    private var pauseExitTimeout: Runnable? = null

    // Declared before channel because Kotlin runs property initializers in order, and
    // createChannel needs this object.
    private val pageEvents = object : VpaidChannel.Events {
        override fun onViewCreated(view: WebView) = listener.onViewCreated(view)
        override fun onLoadFailed(detail: String) {
            // A load error that arrives after the page reached Ready or Handshake is ignored here.
            // A LoadFailed message in dispatch, by contrast, fails in any unfinished state.
            if (state != State.LOADING) return
            fail(VpaidFailure.Step.LOAD, VpaidFailure.Reason.LOAD_FAILURE, detail)
        }

        override fun onMessage(event: String, payload: JSONObject) = dispatch(event, payload)
        override fun onVisibilityChanged(view: WebView, changedView: View) {
            // The whole window going hidden is ignored; otherwise track whether the view is off screen.
            if (!view.isShown && changedView === view.rootView) return
            // A visible view clears the off-screen flag; a hidden view that is not caused by the
            // root window sets it.
            updateOffScreen(view.isShown)
        }

        override fun onResized(widthDp: Int, heightDp: Int) {
            // Resizes before startAd are not forwarded. The initial size goes through initAd, and
            // start sends the difference.
            if (!startAdSent || state == State.FINISHED) return
            sendResizeAd(SizeDp(widthDp, heightDp))
        }

        override fun onNavigation(url: String) = listener.onNavigation(url)
        // Losing the page ends the session as a playback failure, whatever step it was in.
        override fun onGone() = fail(VpaidFailure.Step.PLAYBACK, VpaidFailure.Reason.WEBVIEW_GONE)
    }

    private val channel = createChannel(pageEvents)
    val view: WebView? get() = channel.view

    // Mute changes reach the creative only from LOADED through STARTED. isPlaying additionally
    // requires AdVideoStart and no completion.
    private val mute = VpaidMute(object : VpaidMute.Output {
        override val canApply: Boolean
            get() = state == State.LOADED || state == State.STARTING || state == State.STARTED

        override val isPlaying: Boolean
            get() = state == State.STARTED && videoStarted && !videoCompleted

        override fun setAdVolume(volume: Double) = channel.command("setAdVolume", volume)
        override fun readAdVolume(callback: (Double?) -> Unit) = channel.read("adVolume", callback)
        override fun onVolumeChanged(volume: Double) = listener.onVolumeChanged(volume)
        override fun onMuteChanged(muted: Boolean) =
            listener.onVideoEvent(if (muted) VastTrackingEventType.mute else VastTrackingEventType.unmute)

        override fun onCreativeMuteChanged(muted: Boolean) = listener.onCreativeMuteChanged(muted)
    })

    // Receives the VAST duration now. The creative's own duration is set later through
    // creativeDurationMillis by AdVideoStart or AdDurationChange.
    private val videoProgress = VpaidVideoProgress(vastDurationMillis, object : VpaidVideoProgress.Events {
        // Progress polling stops counting once the video completes or the state leaves STARTED.
        override fun isActive(): Boolean = state == State.STARTED && !videoCompleted
        override fun readRemainingTime(callback: (Double?) -> Unit) =
            channel.read("adRemainingTime", callback)

        override fun onPlaybackTime(playingMillis: Long) = listener.onPlaybackTime(playingMillis)
        override fun onProgress(elapsedMillis: Long, durationMillis: Long) =
            listener.onProgress(elapsedMillis, durationMillis)

        // A stall reported by progress tracking ends the session as a PLAYBACK STALL failure.
        override fun onStall(detail: String?) {
            fail(VpaidFailure.Step.PLAYBACK, VpaidFailure.Reason.STALL, detail)
        }
    })

    val isFinished: Boolean get() = state == State.FINISHED

    // region lifecycle

    fun load() {
        // tryOperation is inline, so each return inside these blocks leaves the enclosing public
        // method.
        tryOperation {
            if (state != State.IDLE) return
            state = State.LOADING
            // The load timeout runs until Ready or Handshake replaces it.
            scheduleStepTimeout(LOAD_TIMEOUT_MS) { fail(VpaidFailure.Step.LOAD, VpaidFailure.Reason.TIMEOUT) }
            channel.load()
        }
    }

    fun start() {
        tryOperation {
            // Calls made before AdLoaded do nothing, so callers must wait for onLoaded before
            // calling start.
            if (state != State.LOADED) return
            state = State.STARTING
            // From here on, post-start events are dispatched and stop sends stopAd instead of
            // finishing immediately.
            startAdSent = true
            channel.command("startAd")
            // The layout may have changed size between initAd and startAd.
            resizeIfChangedSinceInit()
            // Only AdStarted ends this timer, by cancelling it or by replacing it with the
            // video-start timeout.
            scheduleStepTimeout(START_TIMEOUT_MS) { fail(VpaidFailure.Step.START, VpaidFailure.Reason.TIMEOUT) }
        }
    }

    fun userClose() {
        tryOperation {
            // The state becomes STOPPING before skipAd is sent. When AdSkipped arrives it
            // therefore takes the STOPPING branch and sends stopAd. If neither AdSkipped nor
            // AdStopped arrives, the 3 s stop timer finishes the session.
            if (state == State.STARTED && skippable && !videoCompleted) {
                awaitStopped(userClosed = true)
                channel.command("skipAd")
            } else {
                stop(userClosed = true)
            }
        }
    }

    fun stop(userClosed: Boolean) {
        tryOperation {
            // A second stop during STOPPING is ignored, and the running stop timer stays in place.
            if (state == State.FINISHED || state == State.STOPPING) return
            // The creative was never started, so there is nothing to stop. The session finishes at
            // once, with onStopped still posted.
            if (!startAdSent) {
                finishStopped(userClosed)
                return
            }
            // The session waits for AdStopped for up to STOP_TIMEOUT_MS and then finishes as
            // stopped anyway.
            awaitStopped(userClosed)
            sendStopAd()
        }
    }

    /**
     * Finishes at once without waiting for the creative's AdStopped and reports onStopped
     * synchronously.
     */
    fun stopNow() {
        tryOperation {
            if (state == State.FINISHED) return
            // onStopped is called directly rather than posted, so it runs before stopNow returns.
            state = State.FINISHED
            cancelTimers()
            listener.onStopped(userClosed)
        }
    }

    fun onAppPause() {
        tryOperation {
            // Pause only a playing video that isn't already paused by the creative or by us.
            if (state != State.STARTED || !videoStarted || videoCompleted || creativePaused || pausedBySdk) return
            // The flag is set before pauseAd is sent, so the AdPaused that follows does not arm
            // the creative-pause timer.
            pausedBySdk = true
            videoProgress.setPaused(true)
            channel.command("pauseAd")
        }
    }

    fun onAppResume() {
        tryOperation {
            // Only undoes a pause this class made itself; creative pauses are left alone.
            if (!pausedBySdk || state != State.STARTED) return
            pausedBySdk = false
            // Progress stays paused if the creative also paused itself in the meantime.
            videoProgress.setPaused(creativePaused)
            channel.command("resumeAd")
            // If the creative had paused itself, expect AdPlaying within a time limit, else fail.
            if (creativePaused) scheduleResumeTimeout()
        }
    }

    fun setMuted(muted: Boolean) = tryOperation { mute.setPublisherMuted(muted) }

    /** Forwards an OMID event to the page when OMID is configured. */
    fun fireOmid(event: String, vararg args: Any) {
        tryOperation {
            // Without an OMID config, OMID events are dropped silently.
            if (omid == null) return
            // The event name is quoted as a JSON string and the arguments are sent as a JSON
            // array. For example, fireOmid("x", true) produces
            // window.mfvpaid&&mfvpaid.omid("x",[true]).
            channel.callJs(
                "window.mfvpaid&&mfvpaid.omid(" + JSONObject.quote(event) + "," + JSONArray(args.toList()) + ")"
            )
        }
    }

    /**
     * Reads the creative's duration and volume, then reports the duration in seconds (falling back
     * to the VAST duration, else 0) and the start volume.
     */
    fun readStartInfo(callback: (startAtSec: Float, startVolume: Float) -> Unit) = tryOperation {
        // The volume is read only after the duration reply. callback runs once, after both
        // answers, and seedVolume runs before startVolume.
        channel.read("adDuration") { durationSec ->
            channel.read("adVolume") { volume ->
                mute.seedVolume(volume)
                callback(startSeconds(durationSec), mute.startVolume(volume).toFloat())
            }
        }
    }

    fun fallbackStartInfo(callback: (startAtSec: Float, startVolume: Float) -> Unit) = tryOperation {
        // Same as readStartInfo without values read from the creative.
        callback(startSeconds(null), mute.startVolume(null).toFloat())
    }

    // For example, a creative reply of null or 0 with a VAST duration of 15000 ms gives 15.0. With
    // no VAST duration the result is 0.
    private fun startSeconds(creativeSeconds: Double?): Float = when {
        creativeSeconds != null && creativeSeconds > 0 -> creativeSeconds
        (vastDurationMillis ?: 0) > 0 -> vastDurationMillis!! / 1000.0
        else -> 0.0
    }.toFloat()

    // Sends no listener callback. Setting released first drops any finish callback already posted,
    // and timers and the channel are finished before the channel is released.
    fun destroy() {
        tryOperation {
            released = true
            state = State.FINISHED
            cancelTimers()
            channel.release()
        }
    }

    // endregion

    // region event dispatch

    private fun dispatch(event: String, payload: JSONObject) {
        // After finishing, every page event is dropped, including late errors.
        if (state == State.FINISHED) return

        when (event) {
            "Ready" -> {
                // Ready counts only while loading, so a duplicate Ready is ignored.
                if (state == State.LOADING) {
                    state = State.HANDSHAKING
                    scheduleStepTimeout(HANDSHAKE_TIMEOUT_MS) { fail(VpaidFailure.Step.HANDSHAKE, VpaidFailure.Reason.TIMEOUT) }
                }
                return
            }

            "Handshake" -> {
                // Handshake may come without Ready, which is why onHandshake also accepts LOADING.
                onHandshake(payload.optString("version"))
                return
            }

            "LoadFailed" -> {
                fail(VpaidFailure.Step.LOAD, VpaidFailure.Reason.LOAD_FAILURE, payload.optString("reason"))
                return
            }

            "HandshakeFailed" -> {
                fail(VpaidFailure.Step.HANDSHAKE, VpaidFailure.Reason.VERSION, payload.optString("reason"))
                return
            }

            "AdLoaded" -> {
                // AdLoaded in any other state is ignored. mute.apply runs before onLoaded, so the
                // publisher's mute setting reaches the creative first.
                if (state == State.INITIALIZING) {
                    cancel(stepTimeout)
                    state = State.LOADED
                    mute.apply()
                    listener.onLoaded()
                }
                return
            }

            "AdError" -> {
                onAdError(payload.optString("message"))
                return
            }

            "AdSkippableStateChange" -> {
                // A missing field counts as not skippable.
                skippable = payload.optBoolean("skippable", false)
                return
            }

            "AdLog" -> {
                logDebug("AdLog: ${payload.optString("message")}", LOG_TAG)
                return
            }
        }

        // The remaining events are only handled once startAd was sent.
        if (!startAdSent) {
            logDebug("$event before startAd, ignored", LOG_TAG)
            return
        }
        dispatchAfterStart(event, payload)
    }

    private fun onHandshake(version: String) {
        // A late or repeated Handshake is ignored once initAd has been sent.
        if (state != State.HANDSHAKING && state != State.LOADING) return
        // For example, "2.0" passes, while "1.1" fails with that version as detail. An empty
        // version fails with no detail, because fail turns empty text into null.
        if (!version.startsWith("2.")) {
            fail(VpaidFailure.Step.HANDSHAKE, VpaidFailure.Reason.VERSION, version)
            return
        }
        state = State.INITIALIZING
        val size = initSize()
        initAdSize = size
        // Arguments in order are width and height in dp, the quoted view mode, the bitrate in kbps
        // and the quoted ad parameters string.
        channel.callJs(
            "window.mfvpaid&&mfvpaid.initAd(" +
                "${size.width},${size.height},${JSONObject.quote(viewMode)}," +
                "$desiredBitrateKbps,${JSONObject.quote(adParameters)})"
        )
        // Cancelled by AdLoaded; otherwise the session ends as an INIT timeout.
        scheduleStepTimeout(INIT_TIMEOUT_MS) { fail(VpaidFailure.Step.INIT, VpaidFailure.Reason.TIMEOUT) }
    }

    private fun resizeIfChangedSinceInit() {
        // Before layout there is nothing to compare, so no resize is sent.
        val size = viewSize() ?: return
        // Data-class equality compares width and height.
        if (size == initAdSize) return
        sendResizeAd(size)
    }

    private fun sendResizeAd(size: SizeDp) {
        channel.command("resizeAd", size.width, size.height, viewMode)
    }

    /** The view's laid-out size in dp, or null before layout. */
    private fun viewSize(): SizeDp? {
        val view = channel.view ?: return null
        // A zero width or height means the view is not laid out yet.
        if (view.width > 0 && view.height > 0) {
            return SizeDp(Utils.convertPxToDp(context, view.width), Utils.convertPxToDp(context, view.height))
        }
        return null
    }

    /**
     * initAd size: the view's laid-out size when known, else the given ad size, else the screen size.
     */
    private fun initSize(): SizeDp {
        viewSize()?.let { return it }
        // adSizeDp is taken to be in dp already and is used only if both sides are positive.
        if (adSizeDp != null && adSizeDp.x > 0 && adSizeDp.y > 0) {
            return SizeDp(adSizeDp.x, adSizeDp.y)
        }
        // Last fallback: the screen size in pixels, converted to dp.
        val screen = Utils.getScreenSizeAsPixels(context)
        return SizeDp(Utils.convertPxToDp(context, screen[0]), Utils.convertPxToDp(context, screen[1]))
    }

    /** Fails an AdError with the step matching the current state. */
    private fun onAdError(message: String) {
        // For example, an AdError while STARTED or STOPPING is reported as a PLAYBACK failure.
        val step = when (state) {
            State.LOADING -> VpaidFailure.Step.LOAD
            State.HANDSHAKING -> VpaidFailure.Step.HANDSHAKE
            State.INITIALIZING, State.LOADED -> VpaidFailure.Step.INIT
            State.STARTING -> VpaidFailure.Step.START
            else -> VpaidFailure.Step.PLAYBACK
        }
        fail(step, VpaidFailure.Reason.AD_ERROR, message)
    }

    private fun dispatchAfterStart(event: String, payload: JSONObject) {
        when (event) {
            "AdStarted" -> {
                // Acts only on the first AdStarted after startAd.
                if (state == State.STARTING) {
                    state = State.STARTED
                    listener.onStarted()
                    // The initial visibility is applied here because off-screen muting matters
                    // only once the ad is running.
                    updateOffScreen(view?.isShown == true)
                    // AdVideoStart may arrive before AdStarted. In that case progress starts here;
                    // otherwise a 5 s wait for AdVideoStart begins.
                    if (videoStarted) {
                        // AdVideoStart already arrived: start tracking progress now.
                        cancel(stepTimeout)
                        videoProgress.start()
                    } else {
                        scheduleStepTimeout(VIDEO_START_TIMEOUT_MS) {
                            fail(VpaidFailure.Step.START, VpaidFailure.Reason.TIMEOUT, "no AdVideoStart")
                        }
                    }
                }
            }

            "AdVideoStart" -> {
                // A repeated AdVideoStart is ignored by once, even if it arrives after completion.
                once(event) {
                    videoStarted = true
                    listener.onVideoEvent(VastTrackingEventType.start)
                    // The duration reply is asynchronous. A null or non-positive value leaves the
                    // previous duration in place.
                    channel.read("adDuration") { duration ->
                        if (duration != null && duration > 0) videoProgress.creativeDurationMillis = (duration * 1000).toLong()
                    }
                    // Before AdStarted, progress is not started here; the AdStarted branch starts
                    // it later.
                    if (state == State.STARTED) {
                        cancel(stepTimeout)
                        videoProgress.start()
                    }
                }
            }

            "AdVideoComplete" -> {
                // videoCompleted is set first so that isActive and isPlaying turn false before
                // listeners run.
                once(event) {
                    videoCompleted = true
                    videoProgress.complete()
                    listener.onVideoEvent(VastTrackingEventType.complete)
                    listener.onVideoComplete()
                }
            }

            "AdVideoFirstQuartile" -> once(event) { listener.onVideoEvent(VastTrackingEventType.firstQuartile) }
            "AdVideoMidpoint" -> once(event) { listener.onVideoEvent(VastTrackingEventType.midpoint) }
            "AdVideoThirdQuartile" -> once(event) { listener.onVideoEvent(VastTrackingEventType.thirdQuartile) }
            "AdImpression" -> once(event) { listener.onImpression() }

            "AdStopped" -> finishStopped(userClosed)

            "AdSkipped" -> {
                // skip is reported once. If still STARTED, the creative skipped on its own and a
                // user-closed stop follows. If STOPPING after userClose's skipAd, stopAd is sent
                // now.
                once(event) { listener.onVideoEvent(VastTrackingEventType.skip) }
                when {
                    state == State.STARTED -> stop(userClosed = true)
                    state == State.STOPPING && !stopAdSent -> sendStopAd()
                }
            }

            "AdClickThru" -> onClickThru(payload)
            "AdUserClose" -> stop(userClosed = true)

            "AdPaused" -> {
                // A repeated AdPaused is ignored until an AdPlaying clears the flag.
                if (!creativePaused) {
                    creativePaused = true
                    videoProgress.setPaused(true)
                    listener.onVideoEvent(VastTrackingEventType.pause)
                    // A pause the creative made on its own is reported if it lasts too long.
                    if (!pausedBySdk) schedulePauseExit()
                }
            }

            "AdPlaying" -> {
                // Every AdPlaying clears both pause timers, even when nothing was paused.
                cancel(resumeTimeout)
                cancel(pauseExitTimeout)
                if (creativePaused) {
                    creativePaused = false
                    // Progress stays paused while the SDK has paused playback.
                    videoProgress.setPaused(pausedBySdk)
                    listener.onVideoEvent(VastTrackingEventType.resume)
                }
            }

            "AdVolumeChange" -> {
                // echo=true values come from our own setAdVolume and are ignored.
                if (payload.optBoolean("echo", false)) return
                // A missing volume is passed on as NaN.
                mute.onCreativeVolume(payload.optDouble("volume", Double.NaN))
            }

            "AdDurationChange" -> {
                // A missing or non-positive duration is ignored.
                val duration = payload.optDouble("duration", -1.0)
                if (duration > 0) videoProgress.creativeDurationMillis = (duration * 1000).toLong()
            }
        }
    }

    private fun onClickThru(payload: JSONObject) {
        // A click-through is accepted only right after a real tap on the view.
        if (!channel.wasTappedRecently()) {
            logDebug("AdClickThru without a tap, ignored", LOG_TAG)
            return
        }
        // An empty or non-http url becomes null, but the listener is still told about the click.
        val url = payload.optString("url").takeIf { it.isNotEmpty() && isHttpUrl(it) }
        listener.onClickThru(url, payload.optBoolean("playerHandles", false))
    }

    // endregion

    // region plumbing

    private fun updateOffScreen(visible: Boolean) {
        // Only normal view mode can be off-screen; fullscreen never sets the flag.
        mute.setOffScreen(viewMode == VIEW_MODE_NORMAL && !visible)
    }

    /** Reports a creative-initiated pause that is still in effect after [CREATIVE_PAUSE_EXIT_MS]. */
    private fun schedulePauseExit() {
        cancel(pauseExitTimeout)
        pauseExitTimeout = guarded {
            // Conditions are checked again when the timer fires, because the pause may have ended
            // or playback may have finished.
            if (state == State.STARTED && creativePaused && !pausedBySdk && !videoCompleted) {
                listener.onCreativePauseTimeout()
            }
        }.also { globalHandler.postDelayed(it, CREATIVE_PAUSE_EXIT_MS) }
    }

    /** Fails playback if the creative doesn't answer resumeAd with AdPlaying in time. */
    private fun scheduleResumeTimeout() {
        cancel(resumeTimeout)
        resumeTimeout = guarded {
            fail(VpaidFailure.Step.PLAYBACK, VpaidFailure.Reason.TIMEOUT, "no AdPlaying after resumeAd")
        }.also { globalHandler.postDelayed(it, RESUME_TIMEOUT_MS) }
    }

    private fun sendStopAd() {
        // Marked before sending, so the AdSkipped branch does not send a second stopAd.
        stopAdSent = true
        channel.command("stopAd")
    }

    // Progress stops now, because no further playback is reported while waiting for AdStopped.
    private fun awaitStopped(userClosed: Boolean) {
        this.userClosed = userClosed
        state = State.STOPPING
        videoProgress.stop()
        // Running out of time ends the session as stopped, not failed, using the close reason
        // stored above.
        scheduleStepTimeout(STOP_TIMEOUT_MS) { finishStopped(this.userClosed) }
    }

    private fun once(event: String, action: () -> Unit) {
        // Set.add returns false for a name already present, so the action runs only the first
        // time.
        if (firedOnce.add(event)) action()
    }

    /** Logs and ignores any exception thrown by [action]. */
    private inline fun tryOperation(action: () -> Unit) {
        try {
            action()
        } catch (e: Throwable) {
            // Catches every Throwable, so a failing call or callback never propagates to the
            // caller or the handler loop.
            StabilityHelper.logException("[Automatically caught]", e)
        }
    }

    /** Timer runnable that logs and ignores exceptions thrown by [action]. */
    private fun guarded(action: () -> Unit) = Runnable { tryOperation { action() } }

    private fun scheduleStepTimeout(delayMillis: Long, onTimeout: () -> Unit) {
        cancel(stepTimeout)
        // At most one step timer is pending; the old one is removed before the new one is posted.
        stepTimeout = guarded { onTimeout() }.also { globalHandler.postDelayed(it, delayMillis) }
    }

    internal fun cancel(runnable: Runnable?) {
        if (runnable != null) globalHandler.removeCallbacks(runnable)
    }

    private fun cancelTimers() {
        cancel(stepTimeout)
        cancel(resumeTimeout)
        cancel(pauseExitTimeout)
        videoProgress.stop()
        // channel.finish runs on every ending; only destroy also calls channel.release.
        channel.finish()
    }

    private fun finishStopped(userClosed: Boolean) {
        // Stopping after a failure or an earlier stop does nothing.
        if (state == State.FINISHED) return
        state = State.FINISHED
        cancelTimers()
        notifyFinished { listener.onStopped(userClosed) }
    }

    private fun fail(step: VpaidFailure.Step, reason: VpaidFailure.Reason, detail: String? = null) {
        // The first failure wins. Later failures, including timers that fire late, are dropped.
        if (state == State.FINISHED) return
        state = State.FINISHED
        cancelTimers()
        // Empty detail text is stored as null.
        val failure = VpaidFailure(step, reason, detail?.takeIf { it.isNotEmpty() })
        notifyFinished { listener.onFailure(failure) }
    }

    /**
     * Finish callbacks land on the next main-loop task and are dropped once the session is destroyed.
     */
    private fun notifyFinished(action: () -> Unit) {
        // Because the callback is posted rather than run inline, the listener sees FINISHED
        // already set, and destroy can still cancel delivery.
        globalHandler.post { tryOperation { if (!released) action() } }
    }

    // Sizes are in dp, as sent to initAd and resizeAd.
    private data class SizeDp(val width: Int, val height: Int)

    // endregion

    companion object {
        const val VIEW_MODE_FULLSCREEN = "fullscreen"
        /**
         * The only view mode in which the off-screen mute flag can be set.
         */
        const val VIEW_MODE_NORMAL = "normal"

        private const val LOG_TAG = "VPAID"

        /**
         * The step timeouts are in milliseconds, and each is armed as its step begins.
         */
        const val LOAD_TIMEOUT_MS = 10_000L
        const val HANDSHAKE_TIMEOUT_MS = 2_000L
        const val INIT_TIMEOUT_MS = 10_000L
        const val START_TIMEOUT_MS = 5_000L
        const val VIDEO_START_TIMEOUT_MS = 5_000L
        const val STOP_TIMEOUT_MS = 3_000L
        const val RESUME_TIMEOUT_MS = 3_000L
        /**
         * How long a creative's own pause may last before onCreativePauseTimeout.
         */
        const val CREATIVE_PAUSE_EXIT_MS = 5_000L
    }
}
