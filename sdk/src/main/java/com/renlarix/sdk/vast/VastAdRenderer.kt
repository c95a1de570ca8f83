/*
 * Plays a VAST video ad inside the renderer's container. preload builds the container and a
 * VideoPlayer, then loads the markup through a listener from VpaidController.wrap, so a VPAID
 * session can take over. The load listener reports the preload status. render starts playback and
 * registers an activity observer, and destroy unregisters it and releases both the VPAID
 * controller and the player. Pause, resume, mute, render and close each ask the VPAID controller
 * first, and fall back to the player when it reports that it did not handle the call.
 */
package com.renlarix.sdk.vast

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.renlarix.sdk.AdLifecycleEvent
import com.renlarix.sdk.AdRendererConfig
import com.renlarix.sdk.AdRendererContainer
import com.renlarix.sdk.AdRendererListener
import com.renlarix.sdk.AppLifecycleHelper
import com.renlarix.sdk.BaseAdRenderer
import com.renlarix.sdk.ExtendedAdType
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.ad.rendering.ExtendedController
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.internal.RtbLossReason
import com.renlarix.sdk.omid.OmidBridge
import com.renlarix.sdk.omid.OmidService
import com.renlarix.sdk.omid.VpaidOmidBridge
import com.renlarix.sdk.rtb.Protocol
import com.renlarix.sdk.vpaid.VpaidController
import com.renlarix.sdk.vpaid.VpaidPlayback
import com.renlarix.videoplayer.VideoPlayer
import com.renlarix.videoplayer.model.VastError
import com.renlarix.videoplayer.model.VastTrackingEventType

/**
 * Renders VAST markup in a VideoPlayer; a VPAID-only linear plays in a VPAID session instead.
 */
class VastAdRenderer(context: Context, config: AdRendererConfig, listener: AdRendererListener) :
    BaseAdRenderer<OmidBridge>(context, config, listener), VpaidPlayback.Host {

    /**
     * This extended type makes createExtendedController build a thumbnail controller.
     */
    enum class VastExtendedAdType : ExtendedAdType {
        THUMBNAIL
    }

    /**
     * Lifecycle events this renderer reports; all but VAST_VIDEO_LOADED come from player tracking
     * events through LIFECYCLE_EVENTS.
     */
    enum class VastAdLifecycleEvent : AdLifecycleEvent {
        VAST_VIDEO_LOADED,
        VAST_VIDEO_STARTED,
        VAST_VIDEO_FIRST_QUARTILE,
        VAST_VIDEO_MIDPOINT,
        VAST_VIDEO_THIRD_QUARTILE,
        VAST_VIDEO_SKIPPED,
        VAST_VIDEO_COMPLETED,
    }

    /**
     * Non-null from preload until destroy.
     */
    var player: VideoPlayer? = null
        private set
    private var vpaid: VpaidController? = null

    private val playerEvents = object : VideoPlayer.EventListener {
        override fun onTrackingEvent(eventType: VastTrackingEventType) {
            // Tracking types that have no entry in LIFECYCLE_EVENTS produce no lifecycle event.
            LIFECYCLE_EVENTS[eventType]?.let { onLifecycleEvent(it) }
        }

        override fun onClickThrough(url: String) = listener.onAdClicked(url)

        override fun onFullscreenChanged(fullscreen: Boolean) = listener.onFullscreenChanged(fullscreen)

        override fun onPlaybackError(error: VastError) {
            listener.onRendererError("VAST ${error.code}")
            // The listener gets the VAST code, and then the ad fails as a missing media file,
            // whatever that code was.
            onAdRuntimeError(RtbLossReason.MEDIA_FILE_NOT_FOUND)
        }

        override fun onEndCardClosed() = close()
    }

    /** While it renders, the video pauses and resumes with its activity. */
    private val activityObserver = object : AppLifecycleHelper.ActivityLifecycleObserver() {
        override fun onActivityPaused(activity: Activity) {
            // onAppPause returns true when VPAID handled the pause; false, or no controller, means
            // the player pauses. Events from any other activity are ignored.
            if (activity == renderingActivity && vpaid?.onAppPause() != true) player?.pause()
        }

        override fun onActivityResumed(activity: Activity) {
            if (activity == renderingActivity && vpaid?.onAppResume() != true) player?.resume()
        }
    }

    private val loadListener = object : VideoPlayer.LoadListener {
        override fun onVideoLoaded() {
            // The lifecycle event goes out before the preload status turns true.
            onLifecycleEvent(VastAdLifecycleEvent.VAST_VIDEO_LOADED)
            onPreloaded()
        }

        override fun onError(error: VastError?) {
            // A null error gives the text "VAST null". The preload status becomes false, but
            // admLoaded is left as it was.
            listener.onRendererError("VAST ${error?.code}")
            listener.onPreloadStatusChange(false)
        }
    }

    override fun preload(adm: String) {
        val container = AdRendererContainer(context)
        // The container must be set before the VPAID controller is built, because the host's
        // contentContainer reads it.
        this.container = container
        val player = VideoPlayer(context)
        this.player = player
        player.eventListener = playerEvents
        // The mute state comes from the config and defaults to unmuted.
        player.setMuted(resolveMuted())
        container.addView(player, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val vpaid = VpaidController(context, config, listener, this)
        this.vpaid = vpaid
        // The player reports its load through the listener that wrap builds around loadListener.
        player.load(adm, vpaid.wrap(player, loadListener))
    }

    override fun createExtendedController(activity: Activity): ExtendedController? =
        when (config.extendedAdType) {
            // When called before preload, the thumbnail controller gets no player to bind.
            VastExtendedAdType.THUMBNAIL -> createThumbnailAdController(activity).also { controller ->
                player?.let { controller.bindVastPlayer(it) }
            }
            else -> null
        }

    override fun onConfigValueChanged(key: ObservableConfigKey, value: Any?) {
        // The base handling runs first. Only FULLSCREEN and MUTED affect the video, and any value
        // other than true counts as false.
        super.onConfigValueChanged(key, value)
        when (key) {
            ObservableConfigKey.FULLSCREEN -> player?.setFullscreen(value == true)
            ObservableConfigKey.MUTED -> setMuted(value == true)
            else -> Unit
        }
    }

    override fun render(activity: Activity) {
        super.render(activity)
        AppLifecycleHelper.addActivityLifecycleObserver(activityObserver)
        // The player starts only when VPAID did not take over playback.
        if (vpaid?.render() != true) player?.play()
    }

    override fun close() {
        // A stopped fullscreen VPAID session closes the ad itself, through onClosed.
        val closedByVpaid = vpaid?.onCloseRequested() == false && config.isFullscreenAd
        if (!closedByVpaid) super.close()
    }

    fun setMuted(muted: Boolean) {
        // Like pause and resume, the player changes only when VPAID did not handle the change.
        if (vpaid?.setMuted(muted) != true) player?.setMuted(muted)
    }

    override fun destroy() {
        super.destroy()
        // Removing the observer means later pause and resume events no longer reach the player,
        // which is released last, after the VPAID controller is destroyed.
        AppLifecycleHelper.removeActivityLifecycleObserver(activityObserver)
        vpaid?.destroy()
        vpaid = null
        player?.release()
        player = null
    }

    // region VpaidPlayback.Host

    override val contentContainer: ViewGroup? get() = container
    /**
     * No loader view is used, so hideLoader does nothing either.
     */
    override val loaderView: View? get() = null
    override val externalObstructions: List<View> get() = externalFriendlyObstructions

    /**
     * A VPAID measurement bridge is given only while OmidService reports active; otherwise the
     * result is null.
     */
    override fun takeVpaidOmidBridge(): VpaidOmidBridge? = if (OmidService.isActive()) VpaidOmidBridge(context) else null

    /**
     * A null config or a missing key counts as unmuted.
     */
    override fun resolveMuted(): Boolean = observableConfig?.getBooleanValue(ObservableConfigKey.MUTED, false) == true

    override fun onCreativeMuteChanged(muted: Boolean) {
        // Only a changed state is written, so a creative that repeats the current mute state
        // writes nothing to the config.
        if (muted != resolveMuted()) observableConfig?.setValue(ObservableConfigKey.MUTED, muted)
    }

    override fun onLifecycleEvent(event: VastAdLifecycleEvent) {
        // A throwing lifecycle handler is logged instead of reaching the player or the VPAID
        // session that reported the event.
        try {
            onAdLifecycleEvent(event)
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
        }
    }

    override fun onPreloaded() {
        // The markup is marked loaded before the listener hears of it, so the listener already
        // sees admLoaded as true.
        admLoaded = true
        listener.onPreloadStatusChange(true)
    }

    override fun hideLoader() = Unit

    /**
     * Impressions and skip availability have no handling here.
     */
    override fun reportImpression() = Unit

    override fun dispatchSkipAvailability() = Unit

    /**
     * Calls the base close directly, so the VPAID check in close does not run again.
     */
    override fun onClosed() = super.close()

    override fun onRuntimeError(reason: RtbLossReason) = onAdRuntimeError(reason)

    // endregion

    companion object {
        // Only these six tracking types produce lifecycle events.
        private val LIFECYCLE_EVENTS = mapOf(
            VastTrackingEventType.start to VastAdLifecycleEvent.VAST_VIDEO_STARTED,
            VastTrackingEventType.firstQuartile to VastAdLifecycleEvent.VAST_VIDEO_FIRST_QUARTILE,
            VastTrackingEventType.midpoint to VastAdLifecycleEvent.VAST_VIDEO_MIDPOINT,
            VastTrackingEventType.thirdQuartile to VastAdLifecycleEvent.VAST_VIDEO_THIRD_QUARTILE,
            VastTrackingEventType.skip to VastAdLifecycleEvent.VAST_VIDEO_SKIPPED,
            VastTrackingEventType.complete to VastAdLifecycleEvent.VAST_VIDEO_COMPLETED,
        )

        @JvmStatic
        fun getSupportedProtocols(): List<Protocol> = listOf(Protocol.VAST_2, Protocol.VAST_3, Protocol.VAST_4)
    }
}
