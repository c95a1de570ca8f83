package com.renlarix.sdk.internal.repository

import com.renlarix.sdk.internal.RtbResponse
import com.renlarix.sdk.rtb.MfxMediaType
import com.renlarix.sdk.tracking.MfxEventTracker

data class BiddingBid(
    override val price: Float,
    override val adm: String,
    override val width: Int,
    override val height: Int,
    override val lossUrl: String,
    val mediaType: MfxMediaType
) : Bid {
    /**
     * The setter is private, and the shown code never assigns it, so it stays null.
     */
    override var extendedInfo: RtbResponse.RtbBid.ExtendedInfo? = null
        private set

    /**
     * @return true if this [BiddingBid] is vast type
     * BiddingBid supports only mraid or vast
     */
    override val isVastType: Boolean
        get() = mediaType == MfxMediaType.VIDEO

    /**
     * @return true if this [BiddingBid] is mraid type
     * BiddingBid supports only mraid or vast
     */
    override val isMraidType: Boolean
        get() = mediaType == MfxMediaType.BANNER

    /**
     * Bidding bids carry no per-event tracking URLs.
     */
    override fun getMfxEventUrl(mfxEventType: MfxEventTracker.MfxEventType): String? {
        return null
    }

    /**
     * Kept empty so that fromJson can be declared as an extension on it.
     */
    companion object
}
