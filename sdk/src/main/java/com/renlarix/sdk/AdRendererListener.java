/*
 * Callbacks reporting preload readiness, fullscreen changes, clicks, closing, errors and creative
 * API framework changes; every method declares Throwable, so each caller must catch it.
 */
package com.renlarix.sdk;

import com.renlarix.sdk.internal.RtbLossReason;
import com.renlarix.sdk.rtb.ApiFramework;

public interface AdRendererListener {
    void onPreloadStatusChange(boolean isReady) throws Throwable;

    void onFullscreenChanged(boolean fullScreen) throws Throwable;

    void onAdClicked(String url) throws Throwable;

    void onAdClosed() throws Throwable;

    void onAdRuntimeError(RtbLossReason rtbLossReason) throws Throwable;

    void onRendererError(String message) throws Throwable;

    void onCreativeApiFrameworkChanged(ApiFramework apiFramework) throws Throwable;
}
