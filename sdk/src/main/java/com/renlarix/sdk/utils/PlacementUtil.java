/*
 * Reads and writes the TEST_MODE flag in an ad's config, and strips the test suffix from placement
 * ids.
 */
package com.renlarix.sdk.utils;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.internal.Callback;

/**
 * Test mode of an ad. A placement id ending in "_test" turns it on; the rest is the real id.
 */
public class PlacementUtil {
    private static final String TEST_SUFFIX = "_test";

    public static void detectTestMode(String placementId, ObservableConfig observableConfig, Callback<String> onPlacementId) {
        // Without the suffix nothing happens: the callback is not called and test mode is not
        // turned off. For example, "abc_test" turns test mode on and passes "abc", while "abc"
        // passes nothing.
        if (placementId.endsWith(TEST_SUFFIX)) {
            setTestMode(observableConfig, true);
            onPlacementId.call(placementId.substring(0, placementId.length() - TEST_SUFFIX.length()));
        }
    }

    public static boolean isTestMode(ObservableConfig observableConfig) {
        return observableConfig.getBooleanValue(ObservableConfigKey.TEST_MODE);
    }

    public static void setTestMode(ObservableConfig observableConfig, boolean testMode) {
        observableConfig.setValue(ObservableConfigKey.TEST_MODE, testMode);
    }
}
