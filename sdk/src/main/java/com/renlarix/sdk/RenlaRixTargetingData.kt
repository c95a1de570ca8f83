/*
 * Holds the user facts the app supplies for ad targeting. Email and phone changes are passed on to
 * the identity service as signals.
 */
package com.renlarix.sdk

import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.identity.IdentifierUpdateSignal
import com.renlarix.sdk.user.Gender

/**
 * What the app tells the SDK about its user for ad targeting.
 */
object RenlaRixTargetingData {
    /**
     * Each assignment, even to null or to the same value, sends a signal to the identity service.
     */
    @JvmStatic
    var email: String? = null
        set(value) {
            field = value
            ExtendedUserIdService.onSignal(IdentifierUpdateSignal.EMAIL_CHANGED)
        }

    @JvmStatic
    var phoneNumber: String? = null
        set(value) {
            field = value
            ExtendedUserIdService.onSignal(IdentifierUpdateSignal.PHONE_NUMBER_CHANGED)
        }

    /** 0 when unknown. */
    @JvmStatic
    var yearOfBirth: Int = 0

    @JvmStatic
    var gender: Gender = Gender.UNKNOWN
}
