/*
 * Plugs the VAST renderer into a component registry: register records the module's package name
 * and version with the exception handler, then registers one component under the VAST renderer
 * type. That component builds a new VastAdRenderer on each createInstance call.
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
    public static VastAdRendererComponent createComponent() throws Throwable {
        return new VastAdRendererComponent();
    }

    public static void register() throws Throwable {
        ExceptionHandler.registerModule(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.LIBRARY_VERSION);
        ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, createComponent());
    }

    /**
     * Package-private, so code outside this package gets instances through createComponent.
     */
    VastAdRendererComponent() {}

    @Override
    public BaseAdRenderer createInstance(Context context, AdRendererConfig config, AdRendererListener listener) throws Throwable {
        return new VastAdRenderer(context, config, listener);
    }
}
