/*
 * Shows one VAST linear video in a SurfaceView and fires the ad's impression, tracking, click and
 * error URLs through AdClickTracker. load parses the markup, picks a media file and prepares a
 * MediaPlayer asynchronously. play then starts it, fires the impressions once, and posts a ticker
 * that every 250 ms turns the playback position into quartile and progress tracking until
 * completion. The sets firedEvents and firedProgressUrls and the flag impressionFired let each
 * once-only event fire a single time per player. impressionFired also gates resume, mute and
 * fullscreen tracking and decides whether an error goes to the load listener or the event
 * listener. When every media file is VPAID, load hands the linear to a VpaidLoadListener instead,
 * and the public trackVpaid methods let that caller fire the same URLs; load must come before
 * play, and release drops the pending callbacks and the player.
 */
package com.renlarix.videoplayer

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.mraid.AdClickTracker
import com.renlarix.sdk.utils.UrlHandler
import com.renlarix.videoplayer.model.OmidVerificationScript
import com.renlarix.videoplayer.model.VastError
import com.renlarix.videoplayer.model.VastLinear
import com.renlarix.videoplayer.model.VastMediaFile
import com.renlarix.videoplayer.model.VastTrackingEventType

/**
 * Plays the linear creative of a VAST document and fires its impression, tracking, click and
 * error URLs.
 */
class VideoPlayer(context: Context) : FrameLayout(context) {

    /**
     * Parse errors always reach onError; later errors reach it only while no impression has fired,
     * and after that fail sends them to EventListener.onPlaybackError.
     */
    interface LoadListener {
        fun onVideoLoaded()
        fun onError(error: VastError?)
    }

    /** Told, instead of playing, when the linear's media files are all VPAID. */
    interface VpaidLoadListener : LoadListener {
        fun onVpaidLinearFound(mediaFile: VastMediaFile, linear: VastLinear)
    }

    /** Carries out a fullscreen change for the player, then runs the completion. */
    fun interface ExternalFullscreenControl {
        fun onFullscreenChangeRequested(changeToFullscreen: Boolean, completedFullscreenAction: Runnable?)
    }

    /** What happens during playback. */
    interface EventListener {
        fun onTrackingEvent(eventType: VastTrackingEventType)
        fun onClickThrough(url: String)
        fun onFullscreenChanged(fullscreen: Boolean)
        fun onPlaybackError(error: VastError)
        fun onEndCardClosed()
    }

    var eventListener: EventListener? = null
    /**
     * Read by play as well as by setMuted, so muting before play makes playback start silent.
     */
    var isMuted = false
        private set
    /**
     * Changes only inside the Runnable built by setFullscreen, so with an external control it
     * keeps its old value until that control runs the completion.
     */
    var isFullscreen = false
        private set

    private val handler = Utils.getHandler()
    private val surfaceView = SurfaceView(context)
    private val fullscreenButton = TextView(context)
    private var mediaPlayer: MediaPlayer? = null
    private var ad: VastAd? = null
    private var externalFullscreenControl: ExternalFullscreenControl? = null
    /**
     * Zero or less leaves the end card open after completion; a positive delay posts endCardClose.
     */
    private var autoCloseEndCardDelayMillis = 0L
    /**
     * Set once by trackVpaidImpression and never reset, so a second play fires no impressions.
     */
    private var impressionFired = false
    /**
     * Filled by trackOnce; resume also reads it and refuses to restart after complete.
     */
    private val firedEvents = HashSet<VastTrackingEventType>()
    /**
     * Keyed by URL, so two progress trackings that share a URL fire it only once.
     */
    private val firedProgressUrls = HashSet<String>()
    /**
     * Reposts itself only while the player is playing, so a pause or completion ends the loop and
     * play or resume posts it again; with a 4000 ms video, the first tick at or past 1000 ms fires
     * firstQuartile.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            try {
                if (player.isPlaying) {
                    trackProgress(player.currentPosition.toLong(), player.duration.toLong())
                    handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS)
                }
            } catch (e: Throwable) {
                // A throw is logged, and since the repost is skipped, it ends the loop.
                StabilityHelper.logException(this, e)
            }
        }
    }

    private val endCardClose = Runnable { eventListener?.onEndCardClosed() }

    init {
        setBackgroundColor(Color.BLACK)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // The surface and the player can arrive in either order: surfaceCreated attaches the
        // surface to an existing player, and surfaceDestroyed detaches it so the player keeps no
        // dead surface.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                mediaPlayer?.setDisplay(null)
            }
        })
        fullscreenButton.text = "Fullscreen"
        fullscreenButton.setTextColor(Color.WHITE)
        fullscreenButton.setBackgroundColor(Color.argb(0xCC, 0x20, 0x20, 0x20))
        fullscreenButton.setOnClickListener { setFullscreen(!isFullscreen) }
        addView(fullscreenButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        setOnClickListener { onClicked() }
    }

    /**
     * Parses the VAST markup and prepares its first playable media file. The listener hears
     * onVideoLoaded once it can play, or onError.
     */
    fun load(vast: String, listener: LoadListener) {
        // Any exception from the parser goes straight to the listener rather than through fail, so
        // no error URLs fire for markup that never parsed.
        val parsed = try {
            VastParser.parse(vast)
        } catch (e: Exception) {
            listener.onError(VastError.XML_PARSING_ERROR)
            return
        }
        // Stored before the checks below, so fail can fire this ad's error URLs when the linear is
        // missing or unplayable.
        ad = parsed
        val linear = parsed.linear
        if (linear == null) {
            fail(VastError.GENERAL_LINEAR_ERROR, listener)
            return
        }
        val vpaidFile = linear.mediaFiles.firstOrNull { it.isVpaid }
        // Only a linear whose files are all VPAID, given to a VpaidLoadListener, takes this path;
        // with mixed files such as a VPAID script and an mp4, the mp4 below plays, and an
        // all-VPAID linear given to a plain LoadListener ends in MEDIAFILES_UNSUPPORTED.
        if (vpaidFile != null && linear.mediaFiles.all { it.isVpaid } && listener is VpaidLoadListener) {
            listener.onVpaidLinearFound(vpaidFile, linear)
            return
        }
        // Takes the first match in document order; bitrate plays no part.
        val mediaFile = linear.mediaFiles.firstOrNull { !it.isVpaid && it.url != null && it.type in PLAYABLE_TYPES }
        if (mediaFile == null) {
            fail(VastError.MEDIAFILES_UNSUPPORTED, listener)
            return
        }
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener {
            // Covers a surface created before load made this player, when surfaceCreated found
            // mediaPlayer still null.
            if (surfaceView.holder.surface?.isValid == true) player.setDisplay(surfaceView.holder)
            listener.onVideoLoaded()
        }
        player.setOnErrorListener { _, _, _ ->
            fail(VastError.MEDIAFILE_DISPLAY_ERROR, listener)
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener and fire complete.
            true
        }
        player.setOnCompletionListener { onCompleted() }
        player.setDataSource(mediaFile.url)
        player.prepareAsync()
    }

    /**
     * Fires the ad's error URLs, then picks a listener: a MEDIAFILE_DISPLAY_ERROR before play
     * reaches LoadListener.onError, while the same error after play, or with a null listener,
     * reaches onPlaybackError.
     */
    private fun fail(error: VastError, listener: LoadListener?) {
        trackVpaidError(error)
        if (listener != null && !impressionFired) listener.onError(error) else eventListener?.onPlaybackError(error)
    }

    fun play() {
        val player = mediaPlayer ?: return
        player.setVolume(if (isMuted) 0f else 1f, if (isMuted) 0f else 1f)
        player.start()
        // Fires the impression URLs on the first play only.
        trackVpaidImpression {}
        trackOnce(VastTrackingEventType.start)
        handler.post(progressTicker)
    }

    fun pause() {
        val player = mediaPlayer ?: return
        // A pause while not playing fires no pause URLs; the ticker stops by itself at its next
        // run.
        if (player.isPlaying) {
            player.pause()
            trackVpaidEvent(VastTrackingEventType.pause)
        }
    }

    fun resume() {
        val player = mediaPlayer ?: return
        // Restarts only after play has fired the impression and before completion, so resume never
        // starts an unplayed video or replays an ended one.
        if (impressionFired && !player.isPlaying && VastTrackingEventType.complete !in firedEvents) {
            player.start()
            trackVpaidEvent(VastTrackingEventType.resume)
            handler.post(progressTicker)
        }
    }

    fun setMuted(muted: Boolean) {
        if (muted == isMuted) return
        isMuted = muted
        mediaPlayer?.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
        // Mute tracking waits for the impression, though the volume change above applies at once.
        if (impressionFired) trackVpaidEvent(if (muted) VastTrackingEventType.mute else VastTrackingEventType.unmute)
    }

    /** Enters or leaves fullscreen, through the external control when there is one. */
    fun setFullscreen(fullscreen: Boolean) {
        if (fullscreen == isFullscreen) return
        // The flag, the tracking and the listener all wait in this Runnable, so with an external
        // control nothing changes until that control runs the completion.
        val change = Runnable {
            isFullscreen = fullscreen
            if (impressionFired) {
                trackVpaidEvent(if (fullscreen) VastTrackingEventType.fullscreen else VastTrackingEventType.exitFullscreen)
            }
            eventListener?.onFullscreenChanged(fullscreen)
        }
        val control = externalFullscreenControl
        if (control != null) control.onFullscreenChangeRequested(fullscreen, change) else change.run()
    }

    fun enableExternalFullscreenControl(control: ExternalFullscreenControl) {
        externalFullscreenControl = control
    }

    fun setAutoCloseEndCardDelayMillis(delayMillis: Long) {
        autoCloseEndCardDelayMillis = delayMillis
    }

    private fun onClicked() {
        // Click trackings fire whenever a linear exists; the listener hears of the click only when
        // a URL was opened.
        val url = trackVpaidClickThrough(null, true) ?: return
        eventListener?.onClickThrough(url)
    }

    private fun onCompleted() {
        handler.removeCallbacks(progressTicker)
        trackOnce(VastTrackingEventType.complete)
        if (autoCloseEndCardDelayMillis > 0) {
            handler.postDelayed(endCardClose, autoCloseEndCardDelayMillis)
        }
    }

    private fun trackOnce(eventType: VastTrackingEventType) {
        // HashSet.add returns false for an event already recorded, so each event fires its URLs
        // and reaches the listener at most once per player.
        if (firedEvents.add(eventType)) {
            fire(urlsOf(eventType))
            eventListener?.onTrackingEvent(eventType)
        }
    }

    private fun trackProgress(elapsedMillis: Long, durationMillis: Long) {
        // Guards the division below against a zero or negative duration.
        if (durationMillis <= 0) return
        // At 2100 ms of 4000 the fraction is 0.525, so firstQuartile and midpoint fire now if they
        // have not yet; a late tick can fire several quartiles at once.
        val fraction = elapsedMillis.toDouble() / durationMillis
        if (fraction >= 0.25) trackOnce(VastTrackingEventType.firstQuartile)
        if (fraction >= 0.5) trackOnce(VastTrackingEventType.midpoint)
        if (fraction >= 0.75) trackOnce(VastTrackingEventType.thirdQuartile)
        trackVpaidProgress(elapsedMillis, durationMillis)
    }

    private fun urlsOf(eventType: VastTrackingEventType): List<String> =
        ad?.linear?.trackings.orEmpty().filter { it.event == eventType }.map { it.url }

    private fun fire(urls: List<String>) {
        if (urls.isNotEmpty()) AdClickTracker.sendEvents(urls)
    }

    fun trackVpaidImpression(onImpression: () -> Unit) {
        if (impressionFired) return
        impressionFired = true
        fire(ad?.impressions.orEmpty())
        onImpression()
    }

    fun trackVpaidEvent(eventType: VastTrackingEventType) {
        // Unlike trackOnce this keeps no record, so pausing twice fires the pause URLs twice, and
        // eventListener is not told.
        fire(urlsOf(eventType))
    }

    /** Fires the progress URLs whose offset the playback has reached, each once. */
    fun trackVpaidProgress(elapsedMillis: Long, durationMillis: Long) {
        // add runs last in the && chain, so a URL is recorded only once its offset is reached; a
        // tracking with no offset counts as Long.MAX_VALUE and never fires. An offset of 50
        // percent on a 4000 ms video fires at the first check at or past 2000 ms.
        val reached = ad?.linear?.trackings.orEmpty().filter {
            it.event == VastTrackingEventType.progress &&
                (it.offset?.getValueInMillisForDuration(durationMillis) ?: Long.MAX_VALUE) <= elapsedMillis &&
                firedProgressUrls.add(it.url)
        }
        fire(reached.map { it.url })
    }

    /**
     * Fires the click tracking. When the player handles the click it opens the URL (the creative's,
     * else the linear's click-through) and returns it; otherwise it returns null.
     */
    fun trackVpaidClickThrough(url: String?, playerHandles: Boolean): String? {
        val linear = ad?.linear ?: return null
        fire(linear.clickTrackings)
        if (!playerHandles) return null
        // An explicit url from the caller wins over the linear's click-through; with neither,
        // nothing opens and null is returned.
        val target = url ?: linear.clickThrough ?: return null
        UrlHandler.openBrowser(target, context)
        return target
    }

    fun trackVpaidError(error: VastError) {
        // Each URL gets the numeric code in place of the macro, such as 403 for
        // MEDIAFILES_UNSUPPORTED.
        fire(ad?.errorUrls.orEmpty().map { it.replace("[ERRORCODE]", error.code.toString()) })
    }

    fun vpaidOmidVerificationScripts(): List<OmidVerificationScript> = ad?.verifications.orEmpty()

    fun release() {
        // Callbacks go first so neither the ticker nor the end-card close runs against a released
        // player; afterwards play, pause and resume return at once, since mediaPlayer is null.
        handler.removeCallbacks(progressTicker)
        handler.removeCallbacks(endCardClose)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private companion object {
        const val PROGRESS_INTERVAL_MILLIS = 250L
        val PLAYABLE_TYPES = setOf("video/mp4", "video/3gpp", "video/webm")
    }
}
