/*
 * Each getter returns the value the app set or, when that is null, the matching iabKey field
 * filled by the resolver; setters write only the app's value.
 */
package com.renlarix.sdk.privacy;

/**
 * The user's privacy choices the app gives the SDK. A value the app leaves unset follows the
 * standard IAB keys in the app's preferences, as PrivacyPrefsDefaultsResolver last read them.
 */
public class RenlaRixPrivacyPreferences {
    private String iabConsentString;
    private String usPrivacyConsentString;
    private String gppConsentString;
    private Boolean subjectToCoppa;
    private Boolean subjectToGdpr;
    /**
     * Package-private so the resolver in this package can write them directly; they act only as
     * fallbacks.
     */
    String iabKeyConsentString;
    String iabKeyUsPrivacyString;
    String iabKeyGppString;
    Boolean iabKeyGdprApplies;

    public String getIabConsentString() {
        // Setting the app's value back to null brings the fallback back.
        return iabConsentString != null ? iabConsentString : iabKeyConsentString;
    }

    public void setIabConsentString(String iabConsentString) {
        this.iabConsentString = iabConsentString;
    }

    public String getUsPrivacyConsentString() {
        return usPrivacyConsentString != null ? usPrivacyConsentString : iabKeyUsPrivacyString;
    }

    public void setUsPrivacyConsentString(String usPrivacyConsentString) {
        this.usPrivacyConsentString = usPrivacyConsentString;
    }

    public String getGppConsentString() {
        return gppConsentString != null ? gppConsentString : iabKeyGppString;
    }

    public void setGppConsentString(String gppConsentString) {
        this.gppConsentString = gppConsentString;
    }

    public boolean isSubjectToCoppa() {
        // COPPA has no IAB fallback, so a value never set reads as false.
        return Boolean.TRUE.equals(subjectToCoppa);
    }

    public void setSubjectToCoppa(boolean subjectToCoppa) {
        this.subjectToCoppa = subjectToCoppa;
    }

    public boolean isSubjectToGdpr() {
        // Once set, the app's value wins over the key, and the primitive setter can never unset
        // it. Example: never set with key 1 reads true; set to false reads false whatever the key
        // says; with neither present it reads false.
        return Boolean.TRUE.equals(subjectToGdpr != null ? subjectToGdpr : iabKeyGdprApplies);
    }

    public void setSubjectToGdpr(boolean subjectToGdpr) {
        this.subjectToGdpr = subjectToGdpr;
    }
}
