/*
 * Parses one bid JSON object into a BiddingBid and returns null rather than throwing. A missing
 * adm, price, w, h or lurl field ends parsing with null. media_type is optional; without it the
 * type is inferred from the markup, with VAST markup as video and anything else as banner.
 */
package com.renlarix.sdk.internal.repository

import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.rtb.MfxMediaType
import org.json.JSONObject

fun BiddingBid.Companion.fromJson(jsonText: String): BiddingBid? {
    try {
        val root = JSONObject(jsonText)

        val adm = if (root.has("adm")) {
            root.getString("adm") ?: return null
        } else return null

        val price = if (root.has("price")) {
            root.getDouble("price").toFloat()
        } else return null

        val width = if (root.has("w")) {
            root.getInt("w")
        } else return null

        val height = if (root.has("h")) {
            root.getInt("h")
        } else return null

        val lossUrl = if (root.has("lurl")) {
            root.getString("lurl")
        } else return null

        val mediaType = if (root.has("media_type")) {
            MfxMediaType.fromValue(root.getString("media_type"))
        } else null

        // Without an explicit media type, the type is inferred from the markup
        val finalMediaType = mediaType ?: if (Utils.isVastAdm(adm)) {
            MfxMediaType.VIDEO
        } else {
            MfxMediaType.BANNER
        }

        // Trimming happens only here, after the VAST check above, so that check sees the markup
        // with its original whitespace.
        return BiddingBid(
            price = price,
            adm = adm.trim(),
            width = width,
            height = height,
            lossUrl = lossUrl,
            mediaType = finalMediaType
        )
    } catch (t: Throwable) {
        // Malformed JSON, or a field of the wrong type, throws inside the try and ends here as a
        // logged null.
        StabilityHelper.logException(this, t)
        return null
    }
}
