package com.renlarix.sdk;

import com.renlarix.sdk.identity.ExtendedUserIdService;
import com.renlarix.sdk.identity.IdentifierUpdateSignal;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;

/**
 * The SDK's entry point.
 */
public class RenlaRix {
    private static RenlaRixPrivacyPreferences privacyPreferences = new RenlaRixPrivacyPreferences();

    /**
     * Never null: without preferences from the app, empty ones.
     */
    public static RenlaRixPrivacyPreferences getPrivacyPreferences() {
        return privacyPreferences;
    }

    public static void setPrivacyPreferences(RenlaRixPrivacyPreferences privacyPreferences) {
        RenlaRix.privacyPreferences = privacyPreferences != null ? privacyPreferences : new RenlaRixPrivacyPreferences();
        ExtendedUserIdService.onSignal(IdentifierUpdateSignal.PRIVACY_PREFS_CHANGED);
    }
}
