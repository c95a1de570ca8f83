/*
 * Holds the parsed parts of a VAST linear that the player reads: the media files to choose from,
 * tracking URLs with optional offsets, click URLs, and the duration, skip offset, ad parameters
 * and verification scripts. VastOffset turns an offset into milliseconds for a known duration, and
 * progress tracking compares that result with the elapsed time.
 */
package com.renlarix.videoplayer.model

class VastDuration(val valueInMillis: Long)

/** A point in the video: a time, or a percentage of the duration. */
class VastOffset(private val millis: Long?, private val percent: Float?) {
    /**
     * A fixed time wins over a percentage; 25 percent of 4000 ms gives 1000, and an offset with
     * neither value gives 0.
     */
    fun getValueInMillisForDuration(durationMillis: Long): Long =
        millis ?: ((percent ?: 0f) / 100f * durationMillis).toLong()
}

class VastTracking(val event: VastTrackingEventType, val url: String, val offset: VastOffset?)

class VastMediaFile(
    val url: String?,
    val type: String?,
    val apiFramework: String?,
    /** kbps */
    val bitrate: Int?,
) {
    /**
     * Either marker makes a file VPAID; a null apiFramework or type compares as unequal rather
     * than throwing.
     */
    val isVpaid: Boolean
        get() = apiFramework.equals("VPAID", ignoreCase = true) || type.equals("application/javascript", ignoreCase = true)
}

class VastLinear(
    val duration: VastDuration?,
    val skipOffset: VastOffset?,
    val mediaFiles: List<VastMediaFile>,
    val trackings: List<VastTracking>,
    val clickThrough: String?,
    val clickTrackings: List<String>,
    val adParameters: String?,
)

class OmidVerificationScript(val url: String, val vendorKey: String?, val parameters: String?)
