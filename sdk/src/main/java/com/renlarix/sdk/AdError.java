/*
 * Two kinds of ad failure, each carrying a fixed readable message: the load failed, or the ad
 * failed while shown.
 */
package com.renlarix.sdk;

public enum AdError {
    AD_LOAD_ERROR("The ad failed to load"),
    AD_RUNTIME_ERROR("The ad failed while it was shown");

    private final String errorMessage;

    AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
