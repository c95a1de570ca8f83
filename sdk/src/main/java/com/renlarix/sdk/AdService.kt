/*
 * Starts an auction for the placement named by a repository's placement id and routes its result
 * to the caller's AdLoadResultListener. An RtbPlacement gets an RTB auctioneer and an
 * HttpPlacement gets an HTTP one. Each running auction leaves a destroy action in a concurrent map
 * keyed by repository. The result callbacks remove that entry, and cancel removes it and runs it.
 */
package com.renlarix.sdk

import com.renlarix.sdk.internal.HttpAuctioneer
import com.renlarix.sdk.internal.HttpPlacement
import com.renlarix.sdk.internal.RtbAuctioneer
import com.renlarix.sdk.internal.RtbPlacement
import com.renlarix.sdk.internal.RtbResponse
import com.renlarix.sdk.internal.repository.AdRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the auction of a repository's placement: OpenRTB for an RtbPlacement, the ad URL for an
 * HttpPlacement.
 */
object AdService {
    interface AdLoadResultListener {
        /** failureReason: 0 none, 1 no bid, 2 a failed request. */
        fun onRtbAdLoaded(winningBid: RtbResponse.RtbBid?, failureReason: Int)
        fun onHttpAdLoaded(adm: String?)
        fun onAdLoadError()
    }

    /** The running auction of each repository, so that it can be cancelled. */
    private val auctions = ConcurrentHashMap<AdRepository<*>, () -> Unit>()

    @JvmStatic
    fun loadAd(repository: AdRepository<*>, listener: AdLoadResultListener) {
        try {
            // Before init getPlacement returns null, which matches neither branch and ends in
            // onAdLoadError.
            when (val placement = RenlaRix.getPlacement(repository.placementId)) {
                is RtbPlacement -> {
                    // A placement with no endpoint to ask gets the no-bid answer, reason 1, at
                    // once, and no auction is stored for it.
                    if (placement.allEndpoints.isNullOrEmpty()) {
                        listener.onRtbAdLoaded(null, 1)
                        return
                    }
                    // The callback drops the map entry before telling the listener, so a cancel
                    // that comes after the result finds nothing to destroy.
                    val auctioneer = RtbAuctioneer(placement, repository) { _, bid, reason ->
                        auctions.remove(repository)
                        listener.onRtbAdLoaded(bid, reason)
                    }
                    // The entry is stored before startAuction, so even a result delivered during
                    // the start call finds it and removes it.
                    auctions[repository] = { auctioneer.destroy() }
                    auctioneer.startAuction()
                }
                is HttpPlacement -> {
                    val auctioneer = HttpAuctioneer(placement, repository, object : HttpAuctioneer.ResultListener {
                        override fun onComplete(httpAuctioneer: HttpAuctioneer, responseString: String?) {
                            auctions.remove(repository)
                            listener.onHttpAdLoaded(responseString)
                        }

                        override fun onError(httpAuctioneer: HttpAuctioneer) {
                            auctions.remove(repository)
                            listener.onAdLoadError()
                        }
                    })
                    auctions[repository] = { auctioneer.destroy() }
                    auctioneer.startAuction()
                }
                else -> listener.onAdLoadError()
            }
        } catch (e: Throwable) {
            // A throw from the lookup or an auctioneer drops any stored entry and reports a load
            // error instead of reaching the caller.
            StabilityHelper.logException(this, e)
            auctions.remove(repository)
            listener.onAdLoadError()
        }
    }

    /** Stops the repository's auction; its listener hears nothing more. */
    @JvmStatic
    fun cancel(repository: AdRepository<*>) {
        // Removing first means destroy runs only for an auction still stored; after its result has
        // come, nothing happens.
        auctions.remove(repository)?.invoke()
    }
}
