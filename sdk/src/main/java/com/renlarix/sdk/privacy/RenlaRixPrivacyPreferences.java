package com.renlarix.sdk.privacy;

/**
 * The user's privacy choices the app gives the SDK. A value left unset may be filled from the
 * standard IAB keys in the app's preferences.
 */
public class RenlaRixPrivacyPreferences {
    private String iabConsentString;
    private String usPrivacyConsentString;
    private String gppConsentString;
    private Boolean subjectToCoppa;
    private Boolean subjectToGdpr;

    public String getIabConsentString() {
        return iabConsentString;
    }

    public void setIabConsentString(String iabConsentString) {
        this.iabConsentString = iabConsentString;
    }

    public String getUsPrivacyConsentString() {
        return usPrivacyConsentString;
    }

    public void setUsPrivacyConsentString(String usPrivacyConsentString) {
        this.usPrivacyConsentString = usPrivacyConsentString;
    }

    public String getGppConsentString() {
        return gppConsentString;
    }

    public void setGppConsentString(String gppConsentString) {
        this.gppConsentString = gppConsentString;
    }

    public boolean isSubjectToCoppa() {
        return Boolean.TRUE.equals(subjectToCoppa);
    }

    public void setSubjectToCoppa(boolean subjectToCoppa) {
        this.subjectToCoppa = subjectToCoppa;
    }

    public boolean isSubjectToGdpr() {
        return Boolean.TRUE.equals(subjectToGdpr);
    }

    public void setSubjectToGdpr(boolean subjectToGdpr) {
        this.subjectToGdpr = subjectToGdpr;
    }

    boolean hasSubjectToGdpr() {
        return subjectToGdpr != null;
    }
}
