/*
 * Repository response holding an optional winning RTB bid and a numeric failure reason.
 */
package com.renlarix.sdk.internal.repository

import com.renlarix.sdk.internal.RtbResponse

data class MfxRtbAdRepositoryResponse(
    val winningBid: RtbResponse.RtbBid?,
    val failureReason: Int
) : AdRepositoryResponse
