/*
 * Plugs a VAST renderer into the component registry: register() first records this library's
 * package name and version with the exception handler, then registers a new component under the
 * VAST renderer type. Later createInstance calls build renderers from the caller's context, config
 * and listener.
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
    /**
     * Package-private, so code outside the package gets instances only through createComponent or
     * register.
     */
    VastAdRendererComponent() {
    }

    public static VastAdRendererComponent createComponent() {
        return new VastAdRendererComponent();
    }

    public static void register() {
        ExceptionHandler.registerModule(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.LIBRARY_VERSION);

        ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, createComponent());
    }

    @Override
    public BaseAdRenderer createInstance(
            Context applicationContext,
            AdRendererConfig config,
            AdRendererListener listener
    ) {
        // Each call builds a new renderer, since the component keeps no state of its own.
        return new VastAdRenderer(applicationContext, config, listener);
    }
}
