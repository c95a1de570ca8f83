package com.renlarix.sdk.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlarix.sdk.RenlaRix;

/**
 * Fills the privacy preferences the app left unset from the IAB keys (TCF, US Privacy, GPP) that
 * consent platforms keep in the app's default SharedPreferences.
 */
public class PrivacyPrefsDefaultsResolver {

    public static void resolveDefaults(Context context) {
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(context);
        RenlaRixPrivacyPreferences prefs = RenlaRix.getPrivacyPreferences();
        if (prefs.getIabConsentString() == null) {
            prefs.setIabConsentString(iab.getString("IABTCF_TCString", null));
        }
        if (prefs.getUsPrivacyConsentString() == null) {
            prefs.setUsPrivacyConsentString(iab.getString("IABUSPrivacy_String", null));
        }
        if (prefs.getGppConsentString() == null) {
            prefs.setGppConsentString(iab.getString("IABGPP_HDR_GppString", null));
        }
        if (!prefs.hasSubjectToGdpr() && iab.contains("IABTCF_gdprApplies")) {
            prefs.setSubjectToGdpr(iab.getInt("IABTCF_gdprApplies", 0) == 1);
        }
    }
}
