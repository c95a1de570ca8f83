/*
 * Copies the IAB consent values from the default SharedPreferences into the package-level fallback
 * fields of the privacy preferences, overwriting them each time.
 */
package com.renlarix.sdk.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlarix.sdk.RenlaRix;

/**
 * Reads the IAB keys (TCF, US Privacy, GPP) that consent platforms keep in the app's default
 * SharedPreferences into the privacy preferences, for the values the app leaves unset. It runs
 * before each bid request, so those values follow the keys.
 */
public class PrivacyPrefsDefaultsResolver {

    public static void resolveDefaults(Context context) {
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(context);
        RenlaRixPrivacyPreferences prefs = RenlaRix.getPrivacyPreferences();
        // A removed key writes null, so its fallback disappears too; a value stored under another
        // type makes the read throw ClassCastException.
        prefs.iabKeyConsentString = iab.getString("IABTCF_TCString", null);
        prefs.iabKeyUsPrivacyString = iab.getString("IABUSPrivacy_String", null);
        prefs.iabKeyGppString = iab.getString("IABGPP_HDR_GppString", null);
        // A missing key gives null, meaning no GDPR fallback; a stored 1 gives true and any other
        // integer gives false.
        prefs.iabKeyGdprApplies = iab.contains("IABTCF_gdprApplies") ? iab.getInt("IABTCF_gdprApplies", 0) == 1 : null;
    }
}
