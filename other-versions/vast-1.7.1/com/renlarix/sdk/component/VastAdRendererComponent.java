/*
 * Plugs a VAST ad renderer into the component registry: register() records the library name and
 * version with the exception handler, then registers a new instance under the VAST renderer type,
 * and that instance builds a renderer per createInstance call.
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

    public static void register() throws Throwable {
        ExceptionHandler.registerModule(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.LIBRARY_VERSION);
        ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, createComponent());
    }

    public static VastAdRendererComponent createComponent() throws Throwable {
        return new VastAdRendererComponent();
    }

    VastAdRendererComponent() {
        // Disallow third-party instantiation
    }

    @Override
    public BaseAdRenderer createInstance(Context context, AdRendererConfig adRendererConfig, AdRendererListener adRendererListener) throws Throwable {
        // Each call builds a fresh renderer from the given context, config and listener; nothing
        // is cached or shared between calls.
        return new VastAdRenderer(context, adRendererConfig, adRendererListener);
    }
}
