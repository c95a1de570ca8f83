/*
 * Process-wide settings read when the SDK builds requests, filled partly by the app and partly by
 * RenlaRix.init. The advertising id and the limit-tracking flag signal the identity service on
 * every assignment. The test creative ids live in a concurrent map keyed by placement.
 */
package com.renlarix.sdk

import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.identity.IdentifierUpdateSignal
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's settings and what it knows of the app and the device.
 */
object RenlaRixSettings {
    /** Where init asks for the SDK config; a placeholder until it is pointed at the ad platform. */
    @JvmStatic
    var sdkConfigUrl: String = "https://sdk-config.renlarix.example/init"

    /**
     * Set at init by the advertising-id read. Every assignment sends IFA_CHANGED, even one that
     * repeats the current value.
     */
    @JvmStatic
    var advertisingId: String? = null
        set(value) {
            field = value
            ExtendedUserIdService.onSignal(IdentifierUpdateSignal.IFA_CHANGED)
        }

    /**
     * Every assignment sends LMT_CHANGED, and init assigns it on every run.
     */
    @JvmStatic
    var isLimitTrackingEnabled: Boolean = false
        set(value) {
            field = value
            ExtendedUserIdService.onSignal(IdentifierUpdateSignal.LMT_CHANGED)
        }

    /** Whether a loaded ad whose bid expires is replaced by a new one, instead of reporting onAdExpired. */
    @JvmStatic
    var isExpiredAdReloading: Boolean = false

    /** Whether bid requests ask the exchanges for spoofed (test) answers. */
    @JvmStatic
    var isSpoofMode: Boolean = false

    /** Set at init. */
    @JvmStatic
    var appName: String? = null

    /** Set at init. */
    @JvmStatic
    var appVersionName: String? = null

    /** Set at init, from the device's web settings. */
    @JvmStatic
    var userAgent: String? = null

    /** Set at init, from the SDK config. */
    @JvmStatic
    var deviceIp: String? = null

    /** Set at init. */
    @JvmStatic
    var isTabletDevice: Boolean = false

    /**
     * Read fresh on each call from the default locale, for example "en". It is null when the
     * locale has no language.
     */
    @JvmStatic
    val deviceLanguage: String?
        get() = Locale.getDefault().language.takeIf { it.isNotEmpty() }

    /** Set by the module (such as a game engine plug-in) the app uses the SDK from. */
    @JvmStatic
    var sdkModuleName: String? = null

    @JvmStatic
    var sdkModuleVersion: String? = null

    /** Set by a mediation adapter that loads the SDK. */
    @JvmStatic
    var sdkAdapterName: String? = null

    @JvmStatic
    var sdkAdapterVersion: String? = null

    /**
     * Holds one id per placement; setting it again replaces the old one, and this object offers no
     * removal.
     */
    private val testCeltraIds = ConcurrentHashMap<String, String>()

    /** A Celtra test creative to ask for on a placement. */
    @JvmStatic
    fun setTestCeltraIdForPlacement(placementId: String, celtraId: String) {
        testCeltraIds[placementId] = celtraId
    }

    /**
     * Null when no id was set for the placement.
     */
    @JvmStatic
    fun getTestCeltraIdForPlacement(placementId: String): String? = testCeltraIds[placementId]
}
