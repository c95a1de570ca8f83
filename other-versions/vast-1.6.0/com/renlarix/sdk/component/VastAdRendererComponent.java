/*
 * Plugs a VAST ad renderer into the component registry. register reports the module and its
 * library version to the exception handler, then registers one component under the VAST renderer
 * type; each createInstance call builds a new VastAdRenderer.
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
        ExceptionHandler.registerModule("com.renlarix.sdk.vast", BuildConfig.LIBRARY_VERSION);
        ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, createComponent());
    }

    public static VastAdRendererComponent createComponent() throws Throwable {
        return new VastAdRendererComponent();
    }

    /**
     * Package-private, so callers outside this package obtain instances through createComponent.
     */
    VastAdRendererComponent() {
    }

    @Override
    public BaseAdRenderer createInstance(Context context, AdRendererConfig adRendererConfig, AdRendererListener adRendererListener) throws Throwable {
        return new VastAdRenderer(context, adRendererConfig, adRendererListener);
    }
}
