/*
 * Answers whether user data may be sent at all, from the COPPA flag and the limit-tracking
 * setting, and whether it may go to each identity vendor, from a process-wide set of disabled
 * vendor names.
 */
package com.renlarix.sdk.privacy

import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.identity.IdentifierUpdateSignal
import java.util.concurrent.ConcurrentHashMap

/**
 * Whether the SDK may share user data, in general and with each identity vendor.
 */
object PrivacyCenter {
    /**
     * A concurrent set, so any thread can toggle vendors; names must match exactly, and a vendor
     * not in the set counts as enabled.
     */
    private val disabledVendors = ConcurrentHashMap.newKeySet<String>()

    /** True for a child-directed user (COPPA) or when the user limits ad tracking. */
    fun isSdkLimitedToSendUserData(): Boolean =
        RenlaRix.getPrivacyPreferences().isSubjectToCoppa || RenlaRixSettings.isLimitTrackingEnabled

    fun isVendorEnabled(vendorPartner: String): Boolean = vendorPartner !in disabledVendors

    @JvmStatic
    fun setVendorEnabled(vendorPartner: String, enabled: Boolean) {
        if (enabled) disabledVendors.remove(vendorPartner) else disabledVendors.add(vendorPartner)
        // The identity service is signalled on every call, even when nothing changed.
        ExtendedUserIdService.onSignal(IdentifierUpdateSignal.VENDOR_ENABLEMENT_CHANGED)
    }
}
