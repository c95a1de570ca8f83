/*
 * Registers the VAST ad renderer with the SDK: register() records this module's package name and
 * version with the exception handler, then files a new component under the VAST renderer type,
 * whose createInstance builds the renderer.
 */
package com.renlarix.sdk.component;

import android.content.Context;

import com.renlarix.sdk.AdRendererConfig;
import com.renlarix.sdk.AdRendererListener;
import com.renlarix.sdk.BaseAdRenderer;
import com.renlarix.sdk.telemetry.ExceptionHandler;
import com.renlarix.sdk.vast.BuildConfig;
import com.renlarix.sdk.vast.VastAdRenderer;

/** Module-aware component */
public class VastAdRendererComponent implements AdRendererComponent {
    public static void register() throws Throwable {
        // If this throws, the next line never runs, so no component is registered.
        ExceptionHandler.registerModule(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.LIBRARY_VERSION);
        ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, createComponent());
    }

    public static VastAdRendererComponent createComponent() throws Throwable {
        return new VastAdRendererComponent();
    }

    /**
     * Package-private, so code outside this package obtains instances through createComponent.
     */
    VastAdRendererComponent() {
    }

    public BaseAdRenderer createInstance(Context context, AdRendererConfig adRendererConfig, AdRendererListener adRendererListener) throws Throwable {
        // Each call builds a new renderer, and this component caches nothing.
        return new VastAdRenderer(context, adRendererConfig, adRendererListener);
    }
}
