package com.renlarix.sdk.vpaid

import android.os.SystemClock
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.concurrency.globalHandler

/**
 * Owns the playback clock (elapsed / duration): schedules the tick, reads creative time via the
 * [Events.readRemainingTime] callback, tracks progress for the stall guard, and runs the playback
 * hard cap. Paused time never counts toward the cap. The controller decides what to do with each
 * tick via the callbacks.
 */
class VpaidVideoProgress(
    private val vastDurationMillis: Long?,
    private val events: Events,
) {
    interface Events {
        fun isActive(): Boolean

        fun readRemainingTime(callback: (seconds: Double?) -> Unit)

        fun onPlaybackTime(playingMillis: Long)

        fun onProgress(
            elapsedMillis: Long,
            durationMillis: Long
        )

        fun onStall(detail: String?)
    }

    // The duration the creative reported itself; null when not known. Beats the VAST duration for
    // progress reporting.
    var creativeDurationMillis: Long? = null

    private var tick: Runnable? = null
    private var playingSince: Long? = null
    private var playedMillis = 0L
    private var paused: Boolean = false
    private var lastRemainingSeconds: Double? = null
    private var unchangedReads = 0
    private var ticksSinceRead = 0

    // Progress derived from the creative's remaining-time reads — the hard cap's timeline.
    private var progressedMillis: Long? = null

    fun start() {
        // The tick is scheduled first, because updateClock starts the clock only while a tick
        // exists.
        scheduleTick()
        updateClock()
    }

    /** Pauses or resumes the playback clock. */
    fun setPaused(paused: Boolean) {
        this.paused = paused
        updateClock()
    }

    fun stop() {
        tick?.let { globalHandler.removeCallbacks(it) }
        // Cleared before updateClock so the running span is folded in and the clock stays stopped.
        tick = null
        updateClock()
    }

    fun complete() {
        stop()
        // Reports elapsed equal to duration, e.g. (30000, 30000), when a duration is known.
        durationMillis()?.let { events.onProgress(it, it) }
    }

    private fun scheduleTick() {
        tick =
            Runnable {
                // Exceptions from a tick are logged and dropped.
                try {
                    onTick()
                } catch (e: Throwable) {
                    StabilityHelper.logException("[Automatically caught]", e)
                }
            }.also { globalHandler.postDelayed(it, PLAYBACK_TICK_MS) }
    }

    private fun updateClock() {
        val now = SystemClock.uptimeMillis()
        playingSince?.let { playedMillis += now - it }
        // Every change to tick or paused must be followed by this call, or played time is lost or
        // over-counted.
        playingSince = if (tick != null && !paused) now else null
    }

    private fun playingMillis(): Long = playedMillis + (playingSince?.let { SystemClock.uptimeMillis() - it } ?: 0L)

    private fun onTick() {
        if (!events.isActive()) return
        val playingMillis = playingMillis()
        if (hardCapReached(playingMillis)) {
            // Played past the cap — cut it rather than let it run forever.
            events.onStall("hard cap")
            return
        }

        if (playingSince == null) {
            // Not playing right now: keep ticking without reporting.
            scheduleTick()
            return
        }

        events.onPlaybackTime(playingMillis)
        // Example: 250 ms × 4 ticks means a remaining-time read about once a second.
        if (++ticksSinceRead < TICKS_PER_READ) {
            scheduleTick()
            return
        }
        ticksSinceRead = 0
        // The next tick is scheduled only from the reply, so at most one read is outstanding. If
        // no reply comes, or the clock was stopped meanwhile, ticking stops.
        events.readRemainingTime { remaining ->
            if (!events.isActive()) return@readRemainingTime
            onRemainingTime(remaining)
            if (events.isActive() && tick != null) scheduleTick()
        }
    }

    private fun onRemainingTime(remaining: Double?) {
        // A negative value is skipped and does not count toward a stall.
        if (remaining != null && remaining < 0) return
        if (remaining != null && remaining != lastRemainingSeconds) {
            unchangedReads = 0
            trackProgress(remaining)
            lastRemainingSeconds = remaining
            if (hardCapReached(playingMillis())) {
                events.onStall("hard cap")
                return
            }
            durationMillis()?.let { duration ->
                events.onProgress((duration - remaining * 1000).toLong().coerceAtLeast(0L), duration)
            }
        } else {
            // A null read also counts as unchanged. 10 reads at about one a second give roughly 10
            // s before a stall.
            unchangedReads++
            if (unchangedReads >= STALL_READS) events.onStall(null)
        }
    }

    // The creative's own reported duration wins over the VAST one.
    private fun durationMillis(): Long? = creativeDurationMillis ?: vastDurationMillis?.takeIf { it > 0L }

    private fun trackProgress(remaining: Double) {
        val last = lastRemainingSeconds

        // The first read starts from the playing time; later reads add only forward progress.
        progressedMillis =
            if (last != null && progressedMillis != null) {
                // Remaining time dropping adds the difference; a rise (seek back or loop) adds nothing.
                if (remaining < last) progressedMillis!! + ((last - remaining) * 1000).toLong() else progressedMillis
            } else {
                // The first read seeds progress with the time already played.
                playingMillis()
            }
    }

    /** The cap is reached when the tracked creative progress exceeds it, or the playing time exceeds
     * [SLOW_PLAYBACK_CAP_FACTOR] times it. Before any progress is known, the playing time alone is
     * compared to the cap. */
    private fun hardCapReached(playingMillis: Long): Boolean {
        val cap = hardCapMillis()
        val progressedMillis = progressedMillis
        return if (progressedMillis != null) {
            // Example: a VAST duration of 30000 gives a cap of 35000. Playing time past 105000
            // ends playback even if the creative's progress lags.
            progressedMillis > cap || playingMillis > cap * SLOW_PLAYBACK_CAP_FACTOR
        } else {
            playingMillis > cap
        }
    }

    // The VAST duration; with none, the creative's own reported duration (capped at MAX_DURATION_MS),
    // else MAX_DURATION_MS — plus the margin.
    private fun hardCapMillis(): Long =
        (
            vastDurationMillis?.takeIf { it > 0L }
                ?: creativeDurationMillis?.coerceAtMost(MAX_DURATION_MS)
                ?: MAX_DURATION_MS
        ) + HARD_CAP_MARGIN_MS

    companion object {
        const val PLAYBACK_TICK_MS = 250L
        const val TICKS_PER_READ = 4 // remainingTime read throttled to ~once per second
        const val STALL_READS = 10 // a remainingTime unchanged this many reads = stalled
        const val HARD_CAP_MARGIN_MS = 5_000L
        const val SLOW_PLAYBACK_CAP_FACTOR = 3
        const val MAX_DURATION_MS = 120_000L // longest duration used for the cap, and its default
    }
}
