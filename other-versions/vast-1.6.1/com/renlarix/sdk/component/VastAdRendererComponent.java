/*
 * Plugs the VAST renderer into the component registry: register() records this module's package
 * name and version with the exception handler, then files a new component under VAST_AD_RENDERER,
 * whose createInstance builds a VastAdRenderer from the caller's context, config and listener.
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

        ComponentRegistrar.registerComponent(
                ComponentType.VAST_AD_RENDERER,
                createComponent()
        );
    }

    public static VastAdRendererComponent createComponent() throws Throwable {
        return new VastAdRendererComponent();
    }

    /**
     * Package-private, so code outside this package gets instances only through createComponent().
     */
    VastAdRendererComponent() {
    }

    @Override
    public BaseAdRenderer createInstance(final Context context,
                                         final AdRendererConfig config,
                                         final AdRendererListener listener) throws Throwable {
        // Each call returns a new renderer, and nothing is cached.
        return new VastAdRenderer(context, config, listener);
    }

}
