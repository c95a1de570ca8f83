/*
 * Routes ad errors to whatever callback the ad's config holds; a rendering error is reported as
 * AD_RUNTIME_ERROR.
 */
package com.renlarix.sdk.utils;

import com.renlarix.sdk.AdError;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;

public class AdErrorHelper {

    public static void onAdRenderingError(ObservableConfig observableConfig) {
        onAdError(AdError.AD_RUNTIME_ERROR, observableConfig);
    }

    /**
     * Hands the error to the callback in the ad's config; without a config or a callback nothing
     * happens.
     */
    public static void onAdError(AdError adError, ObservableConfig observableConfig) {
        if (observableConfig == null) {
            return;
        }
        Object callback = observableConfig.getValue(ObservableConfigKey.AD_ERROR_CALLBACK);
        // A value of any other type under the key is ignored, and so is null, because instanceof
        // is false for both.
        if (callback instanceof AdErrorCallback) {
            ((AdErrorCallback) callback).onAdError(adError, observableConfig);
        }
    }
}
