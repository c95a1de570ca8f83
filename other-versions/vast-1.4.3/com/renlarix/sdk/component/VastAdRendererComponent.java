/*
 * Registers a VAST ad renderer with the SDK's component registry. register() first reports this
 * module's package name and version to the exception handler, then files a new component under the
 * VAST_AD_RENDERER type. Callers then use createInstance, which builds a new VastAdRenderer on
 * every call.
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
    VastAdRendererComponent component = createComponent();
    ComponentRegistrar.registerComponent(ComponentType.VAST_AD_RENDERER, component);
  }

  public static VastAdRendererComponent createComponent() throws Throwable {
    return new VastAdRendererComponent();
  }

  /**
   * Package-private, so outside code obtains instances through createComponent or register.
   */
  VastAdRendererComponent() {
  }

  public BaseAdRenderer createInstance(Context context, AdRendererConfig adRendererConfig, AdRendererListener adRendererListener) throws Throwable {
    return new VastAdRenderer(
        context,
        adRendererConfig,
        adRendererListener
    );
  }
}
