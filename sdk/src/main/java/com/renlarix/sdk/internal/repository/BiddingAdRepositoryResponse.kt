/*
 * Bidding result: the winning bid, if any, with a numeric failure reason.
 */
package com.renlarix.sdk.internal.repository

data class BiddingAdRepositoryResponse(
    val winningBid: BiddingBid?,
    val failureReason: Int
) : AdRepositoryResponse
