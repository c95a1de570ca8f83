package com.renlarix.sdk

import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.identity.IdentifierUpdateSignal

/**
 * The SDK's settings and what it knows of the device.
 */
object RenlaRixSettings {
    @JvmStatic
    var advertisingId: String? = null
        set(value) {
            field = value
            ExtendedUserIdService.onSignal(IdentifierUpdateSignal.IFA_CHANGED)
        }

    @JvmStatic
    var isLimitTrackingEnabled: Boolean = false
        set(value) {
            field = value
            ExtendedUserIdService.onSignal(IdentifierUpdateSignal.LMT_CHANGED)
        }
}
