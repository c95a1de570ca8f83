/*
 * Registers a factory under the VAST renderer type after reporting this module's package name and
 * version to the exception handler; the registered factory then builds a new VAST renderer from
 * the caller's context, config and listener on each request.
 */
package com.renlarix.sdk.component;

import android.content.Context;

import com.renlarix.sdk.AdRendererConfig;
import com.renlarix.sdk.AdRendererListener;
import com.renlarix.sdk.BaseAdRenderer;
import com.renlarix.sdk.telemetry.ExceptionHandler;
import com.renlarix.sdk.vast.BuildConfig;
import com.renlarix.sdk.vast.VastAdRenderer;

public class VastAdRendererComponent implements AdRendererComponent {

    // Static

    public static void register() throws Throwable {
        // Module identity comes from the build constants, here "com.renlarix.sdk.vast" at "1.4.2".
        ExceptionHandler.registerModule(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.LIBRARY_VERSION);
        ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, createComponent());
    }

    public static VastAdRendererComponent createComponent() throws Throwable {
        return new VastAdRendererComponent();
    }

    // Constructor

    VastAdRendererComponent() {
    }

    // Public

    public BaseAdRenderer createInstance(Context context, AdRendererConfig config, AdRendererListener adRendererListener)
            throws Throwable {
        // Nothing is cached, so each call returns a separate renderer bound to the listener passed
        // in.
        return new VastAdRenderer(context, config, adRendererListener);
    }

}
