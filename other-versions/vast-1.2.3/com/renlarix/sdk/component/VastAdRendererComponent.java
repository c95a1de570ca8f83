/*
 * Plugs the VAST renderer into the component registry: register() passes this library's package
 * name and version to the exception handler, then registers one instance under the VAST renderer
 * type for later renderer creation.
 */
package com.renlarix.sdk.component;

import android.app.Activity;

import com.renlarix.sdk.AdRendererConfig;
import com.renlarix.sdk.AdRendererListener;
import com.renlarix.sdk.BaseAdRenderer;
import com.renlarix.sdk.telemetry.ExceptionHandler;
import com.renlarix.sdk.vast.BuildConfig;
import com.renlarix.sdk.vast.VastAdRenderer;

public class VastAdRendererComponent implements AdRendererComponent {

    public static void register() throws Exception {
        ExceptionHandler.registerModule(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.LIBRARY_VERSION);
        ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, new VastAdRendererComponent());
    }

    /**
     * Private, so instances come only from register().
     */
    private VastAdRendererComponent() {
    }

    @Override
    public BaseAdRenderer createInstance(
        Activity activity,
        AdRendererConfig config,
        AdRendererListener listener
    ) throws Exception {
        // Each call builds a fresh renderer from the given arguments.
        return new VastAdRenderer(activity, config, listener);
    }

}
