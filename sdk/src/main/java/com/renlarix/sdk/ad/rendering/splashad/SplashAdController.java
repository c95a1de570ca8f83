/*
 * Extends the controller base with one more hook, onWebViewPageFinished, which every splash
 * controller must implement.
 */
package com.renlarix.sdk.ad.rendering.splashad;

import com.renlarix.sdk.ad.rendering.ExtendedController;

/**
 * An extended controller that waits for the ad's page before it shows it.
 */
public abstract class SplashAdController extends ExtendedController {
    public abstract void onWebViewPageFinished() throws Throwable;
}
