/*
 * Callbacks every ad type reports; each may throw Throwable, so callers must catch it.
 */
package com.renlarix.sdk;

/**
 * Events of an ad that every ad type reports.
 */
public interface BaseAdListener {
    void onAdLoaded() throws Throwable;

    void onAdNotFilled() throws Throwable;

    void onAdRendered() throws Throwable;

    void onAdClicked() throws Throwable;

    void onAdExpired() throws Throwable;

    void onAdError(AdError adError) throws Throwable;
}
