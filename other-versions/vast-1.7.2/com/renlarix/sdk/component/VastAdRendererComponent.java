/*
 * Registers the VAST ad renderer with the SDK. register() first records the VAST module and its
 * library version with the exception handler, then adds a component under the VAST ad renderer
 * type. That component builds a VastAdRenderer from the context, config and listener passed to
 * createInstance.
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
        // Register VAST ExceptionHandler module
        String VAST_MODULE_NAME = "com.renlarix.sdk.vast";
        ExceptionHandler.registerModule(VAST_MODULE_NAME, BuildConfig.LIBRARY_VERSION);

        // Register VAST component
        ComponentRegistrar.registerComponent(
                ComponentType.VAST_AD_RENDERER,
                createComponent()
        );
    }

    public static VastAdRendererComponent createComponent() throws Throwable {
        return new VastAdRendererComponent();
    }

    /**
     * Package-private, so code outside this package gets instances through createComponent or
     * register.
     */
    VastAdRendererComponent() {
    }

    @Override
    public BaseAdRenderer createInstance(
            Context context,
            AdRendererConfig adRendererConfig,
            AdRendererListener adRendererListener
    ) throws Throwable {
        // Each call builds a new renderer, and the component keeps no state between calls.
        return new VastAdRenderer(
                context,
                adRendererConfig,
                adRendererListener
        );
    }
}
