/*
 * Activates the OM SDK with the application context unless it is already active. It also builds
 * the Partner, from a fixed name and the library version, that bridges pass when they create
 * sessions.
 */
package com.renlarix.sdk.omid

import android.content.Context
import com.iab.omid.library.renlarix.Omid
import com.iab.omid.library.renlarix.adsession.Partner
import com.renlarix.sdk.common.BuildConfig

/**
 * Open Measurement for the SDK's ads: activated once at init, then every OMID bridge reports under
 * the SDK's partner name and version.
 */
object OmidService {
    private const val PARTNER_NAME = "Renlarix"

    /** The OM SDK service script the bridges put into their markup. */
    const val SERVICE_SCRIPT = "renlarix/omsdk-v1.js"

    @JvmStatic
    fun activate(context: Context) {
        if (!Omid.isActive()) {
            Omid.activate(context.applicationContext)
        }
    }

    @JvmStatic
    fun isActive(): Boolean = Omid.isActive()

    @JvmStatic
    fun getOmidPartner(): Partner = Partner.createPartner(PARTNER_NAME, BuildConfig.LIBRARY_VERSION)
}
