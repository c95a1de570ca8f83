/*
 * Implemented by the ad's error handler, which receives both the error and the config that held
 * the callback.
 */
package com.renlarix.sdk.utils;

import com.renlarix.sdk.AdError;
import com.renlarix.sdk.config.ObservableConfig;

/**
 * Kept in an ad's config under ObservableConfigKey.AD_ERROR_CALLBACK.
 */
public interface AdErrorCallback {
    void onAdError(AdError adError, ObservableConfig observableConfig);
}
