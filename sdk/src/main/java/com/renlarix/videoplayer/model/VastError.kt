/*
 * Names the VAST errors the player reports, each with the numeric code its error URLs receive.
 */
package com.renlarix.videoplayer.model

/** VAST error codes, sent in the [ERRORCODE] macro of the ad's error URLs. */
enum class VastError(val code: Int) {
    XML_PARSING_ERROR(100),
    GENERAL_LINEAR_ERROR(400),
    MEDIAFILES_UNSUPPORTED(403),
    MEDIAFILE_DISPLAY_ERROR(405),
    VPAID_GENERAL_ERROR(901),
}
