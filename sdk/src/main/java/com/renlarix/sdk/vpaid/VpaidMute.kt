package com.renlarix.sdk.vpaid

/**
 * Volume & mute policy for a VPAID creative. The creative does the mixing, so muting it is
 * `setAdVolume(0)`, while the level to return to on unmute is kept in a separate slot. The level is
 * read back from the creative only once, when the mute begins.
 *
 * A mute is applied when the publisher mutes or the ad goes off-screen. While muted, the creative's
 * own volume reports are ignored — except a NON-zero volume, meaning it unmuted ITSELF: that level is
 * adopted and the mute lifted. Publisher mute/unmute is reported through [Output.onVolumeChanged] and
 * [Output.onMuteChanged], but only while [Output.isPlaying].
 */
class VpaidMute(private val output: Output) {
    interface Output {
        /** When false, mute changes are not applied to the creative. */
        val canApply: Boolean

        /** Whether the creative is playing; publisher mute changes are reported only then. */
        val isPlaying: Boolean

        fun setAdVolume(volume: Double)

        fun readAdVolume(callback: (Double?) -> Unit)

        fun onVolumeChanged(volume: Double)

        fun onMuteChanged(muted: Boolean)

        /** A mute or unmute the creative made itself, derived from its own volume changes. */
        fun onCreativeMuteChanged(muted: Boolean)
    }

    // The creative's last known level.
    private var lastVolume: Double? = null

    // The level the creative held when the mute began, to give back on unmute.
    private var volumeBeforeMute: Double? = null

    // The last positive level the creative reported.
    private var lastAudibleVolume: Double? = null

    private var mutedByPublisher: Boolean = false

    private var offScreen: Boolean = false

    // Whether the SDK currently holds the creative muted.
    private var sdkMuted: Boolean = false

    private val muted get() = mutedByPublisher || offScreen

    fun setPublisherMuted(muted: Boolean) {
        if (muted == mutedByPublisher) return

        // A creative with no reported level is treated as audible.
        val wasPlaying = (lastVolume ?: 1.0) > 0.0
        mutedByPublisher = muted

        // Unmuting while the SDK mute holds: restore the remembered level if audible, else the last
        // audible one, else full volume.
        if (!muted && sdkMuted) {
            // Example: with a held level of 0.0 and a last audible level of 0.6, 0.6 is restored.
            // With neither, 1.0 is restored.
            val volume = volumeBeforeMute?.takeIf { it > MUTED_VOLUME } ?: lastAudibleVolume
            volumeBeforeMute = volume ?: FULL_VOLUME
        }
        apply()
        reportPublisherMute(mute = muted, wasPlaying = wasPlaying)
    }

    private fun muteCreative() {
        // Remember the creative's level once, unless a level is already held for this mute.
        output.readAdVolume { volume ->
            if (sdkMuted && volumeBeforeMute == null) volumeBeforeMute = volume?.validVolume() ?: lastVolume ?: FULL_VOLUME
        }
        // Silenced at once, without waiting for the level read.
        output.setAdVolume(MUTED_VOLUME)
    }

    private fun unmuteCreative() {
        // The level held before the mute; without one, the level it last reported, else full volume.
        val volume = volumeBeforeMute ?: lastVolume ?: FULL_VOLUME
        // Cleared so the next mute reads the level afresh.
        volumeBeforeMute = null

        lastVolume = volume
        output.setAdVolume(volume)
    }

    fun setOffScreen(offScreen: Boolean) {
        this.offScreen = offScreen
        apply()
    }

    // Applies the effective mute (publisher or off-screen) to the creative when it changed.
    fun apply() {
        if (!output.canApply) return
        val shouldMute = muted
        if (shouldMute == sdkMuted) return

        sdkMuted = shouldMute
        if (shouldMute) {
            muteCreative()
        } else {
            unmuteCreative()
        }
    }

    fun onCreativeVolume(volume: Double) {
        // Reports outside 0..1 are ignored entirely and change no state.
        volume.validVolume() ?: return

        // While the SDK mute holds, the creative's reports are ignored — unless it unmuted ITSELF
        // (volume>0) while on-screen: then the mute is lifted and the level adopted.
        if (sdkMuted) {
            // Needs a held level, so a report that comes before the pre-mute read lands is
            // ignored. While off-screen, the creative cannot lift the mute.
            val unmutedItself = volume > MUTED_VOLUME && volumeBeforeMute != null && !offScreen
            if (!unmutedItself) return

            mutedByPublisher = false
            sdkMuted = false
            volumeBeforeMute = null
            // Set to 0 so the step below sees a 0→volume transition and reports the creative's
            // unmute.
            lastVolume = MUTED_VOLUME
        }

        val previous = lastVolume
        lastVolume = volume
        if (volume > MUTED_VOLUME) lastAudibleVolume = volume

        // Relay the creative's own volume changes, and its mute transitions to and from 0.
        if (previous != null && previous != volume) {
            output.onVolumeChanged(volume)
            when {
                previous > MUTED_VOLUME && volume == MUTED_VOLUME -> reportCreativeMute(true)
                previous == MUTED_VOLUME && volume > MUTED_VOLUME -> reportCreativeMute(false)
            }
        }
    }

    /** Seeds the level only while the creative never reported one itself. */
    fun seedVolume(creativeVolume: Double?) {
        if (lastVolume != null) return // the creative owns the slot once it speaks
        lastVolume = creativeVolume?.validVolume()
        lastAudibleVolume = lastVolume?.takeIf { it > MUTED_VOLUME } ?: lastAudibleVolume
    }

    /**
     * The volume a creative must be started with: muted while the SDK mute holds, otherwise the given
     * valid level, the last known level, or full volume.
     */
    fun startVolume(creativeVolume: Double?): Double =
        when {
            // While muted, any requested level is ignored.
            sdkMuted -> MUTED_VOLUME
            else -> creativeVolume?.validVolume() ?: lastVolume ?: FULL_VOLUME
        }

    private fun reportCreativeMute(muted: Boolean) {
        output.onMuteChanged(muted)
        output.onCreativeMuteChanged(muted)
    }

    private fun reportPublisherMute(mute: Boolean, wasPlaying: Boolean) {
        if (!output.isPlaying) {
            // Not playing: no volume report.
            return
        }
        // wasPlaying is false only when the level before this call was 0. A missing level counts
        // as audible.
        if (mute && !wasPlaying) {
            // The creative was already silent: nothing to report.
            return
        }

        val volume =
            if (mute) {
                MUTED_VOLUME
            } else {
                // By this point setPublisherMuted has already restored the level, so this is
                // normally the level the creative was given back.
                volumeBeforeMute ?: lastVolume ?: FULL_VOLUME
            }

        if (!mute && volume <= MUTED_VOLUME) {
            // Unmuting with no audible level to report.
            return
        }

        output.onVolumeChanged(volume.coerceIn(MUTED_VOLUME, FULL_VOLUME))
        output.onMuteChanged(mute)
    }

    private fun Double.validVolume(): Double? = takeIf { it >= MUTED_VOLUME && it <= FULL_VOLUME }

    companion object {
        private const val MUTED_VOLUME = 0.0
        private const val FULL_VOLUME = 1.0
    }
}
