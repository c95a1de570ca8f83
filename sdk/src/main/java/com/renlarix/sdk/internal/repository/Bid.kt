/*
 * Describes a winning bid as read-only data: price, markup, size, an optional loss URL and
 * extended info, its VAST or MRAID type, and a per-event tracking URL that may be null.
 */
package com.renlarix.sdk.internal.repository

import com.renlarix.sdk.internal.RtbResponse
import com.renlarix.sdk.tracking.MfxEventTracker

/** A bid that won: its markup and what the SDK tracks of it. */
interface Bid {
    val price: Float
    val adm: String
    val width: Int
    val height: Int
    val lossUrl: String?
    val extendedInfo: RtbResponse.RtbBid.ExtendedInfo?
    val isVastType: Boolean
    val isMraidType: Boolean

    fun getMfxEventUrl(mfxEventType: MfxEventTracker.MfxEventType): String?
}
