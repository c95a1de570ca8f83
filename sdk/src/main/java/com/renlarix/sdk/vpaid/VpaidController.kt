package com.renlarix.sdk.vpaid

import android.content.Context
import android.os.Build
import com.renlarix.sdk.AdRendererConfig
import com.renlarix.sdk.AdRendererListener
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.exception.handleExceptions
import com.renlarix.videoplayer.VideoPlayer
import com.renlarix.videoplayer.model.VastError
import com.renlarix.videoplayer.model.VastLinear
import com.renlarix.videoplayer.model.VastMediaFile

/**
 * Run-scoped VPAID coordinator: wraps the run's LoadListener, starts a playback
 * when a linear VPAID media file is found, and forwards lifecycle commands to it.
 */
internal class VpaidController(
    private val context: Context,
    private val config: AdRendererConfig,
    private val listener: AdRendererListener,
    private val host: VpaidPlayback.Host,
    /** Device API level checked by [wrap]. */
    private val apiLevel: Int = Build.VERSION.SDK_INT
) {

    private var playback: VpaidPlayback? = null

    private var destroyed = false

    /**
     * The capability gate. Returns [listener] unchanged when VPAID is not allowed,
     * the API level is below 24, or the observable config disables it; otherwise
     * wraps it so a playback starts when a VPAID linear is found.
     */
    fun wrap(player: VideoPlayer, listener: VideoPlayer.LoadListener): VideoPlayer.LoadListener {
        if (!config.vpaidAllowed) return listener
        // Below API 24 VPAID is never attempted, and the plain listener is used.
        if (apiLevel < 24) return listener
        // The observable config can switch VPAID off; it stays on by default.
        if (config.observableConfig?.getBooleanValue(ObservableConfigKey.VPAID_ENABLED, true) == false) return listener

        return object : VideoPlayer.VpaidLoadListener {
            /**
             * Load and error callbacks pass straight through. Only VPAID linear discovery is
             * intercepted.
             */
            override fun onVideoLoaded() = listener.onVideoLoaded()

            override fun onError(error: VastError?) = listener.onError(error)

            override fun onVpaidLinearFound(mediaFile: VastMediaFile, linear: VastLinear) {
                handleExceptions {
                    // A run starts at most one playback. Later linears are ignored, as is any
                    // linear found after destroy().
                    if (playback != null || destroyed) return@handleExceptions
                    playback = VpaidPlayback.start(
                        context = context,
                        config = config,
                        listener = this@VpaidController.listener,
                        host = host,
                        player = player,
                        mediaFile = mediaFile,
                        linear = linear
                    )
                }
            }
        }
    }

    /** Renders the playback. True if there was one. */
    fun render(): Boolean = handle { it.render() }

    /** Forwards a close request to the playback. Null when there is no playback. */
    fun onCloseRequested(): Boolean? = playback?.onCloseRequested()

    /** Forwards an app pause to the playback. True if acted. */
    fun onAppPause(): Boolean = handle { it.onAppPause() }

    /** Forwards an app resume to the playback. True if acted. */
    fun onAppResume(): Boolean = handle { it.onAppResume() }

    /** Forwards the muted state to the playback. True if acted. */
    fun setMuted(muted: Boolean): Boolean = handle { it.setMuted(muted) }

    /** Destroys the playback and prevents a new one from starting. */
    fun destroy() {
        // Set first so a linear found after teardown cannot start a new playback.
        destroyed = true
        playback?.destroy()
        playback = null
    }

    private inline fun handle(action: (VpaidPlayback) -> Unit): Boolean {
        // With no playback started, action is not run and false is returned.
        val started = playback ?: return false
        action(started)
        return true
    }
}
