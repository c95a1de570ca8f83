/*
 * Holds at most one OMID ad session, which subclasses open; every call here does nothing while no
 * session exists.
 */
package com.renlarix.sdk.omid

import android.view.View
import com.iab.omid.library.renlarix.adsession.AdSession
import com.iab.omid.library.renlarix.adsession.FriendlyObstructionPurpose

/**
 * An ad's OMID session and the friendly obstructions registered with it.
 */
open class OmidBridge {
    var adSession: AdSession? = null
        protected set

    fun addFriendlyObstruction(view: View, purpose: OmidFriendlyObstructionPurpose, reason: String?) {
        // Purposes are mapped by constant name, so OmidFriendlyObstructionPurpose names must match
        // the OM SDK enum or valueOf throws IllegalArgumentException.
        adSession?.addFriendlyObstruction(view, FriendlyObstructionPurpose.valueOf(purpose.name), reason)
    }

    fun removeAllFriendlyObstructions() {
        adSession?.removeAllFriendlyObstructions()
    }

    fun finishSession() {
        adSession?.finish()
        // Cleared so that a second finish does nothing.
        adSession = null
    }
}
