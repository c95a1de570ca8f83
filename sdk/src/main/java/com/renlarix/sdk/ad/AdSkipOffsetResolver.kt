/*
 * Combines the creative's skip offset with the app's forced and maximum offsets into one value.
 */
package com.renlarix.sdk.ad

/**
 * When an ad may be skipped, in seconds; a negative value means never. Negative inputs are unset.
 */
object AdSkipOffsetResolver {
    fun resolveAdSkipOffset(vastSkipOffsetSec: Float?, forceSkipOffsetSec: Float, maxSkipOffsetSec: Float): Float {
        // A forced offset wins over the creative's; a maximum caps whichever applies, or sets one.
        val offset = if (forceSkipOffsetSec >= 0) forceSkipOffsetSec else vastSkipOffsetSec ?: -1f
        return when {
            // Example: force -1, creative 12, max 5 gives 5. Creative null with max 5 gives 5, and
            // max -1 returns the chosen offset unchanged.
            maxSkipOffsetSec < 0 -> offset
            offset < 0 -> maxSkipOffsetSec
            else -> minOf(offset, maxSkipOffsetSec)
        }
    }
}
