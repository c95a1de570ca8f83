/*
 * Lists tracking event names; the player fires skip, playerExpand, playerCollapse and closeLinear
 * only through trackVpaidEvent.
 */
package com.renlarix.videoplayer.model

/** VAST tracking events; the names are those of the VAST Tracking element's event attribute. */
@Suppress("EnumEntryName")
enum class VastTrackingEventType {
    start, firstQuartile, midpoint, thirdQuartile, complete, progress,
    pause, resume, skip, mute, unmute, playerExpand, playerCollapse, fullscreen, exitFullscreen, closeLinear,
}
