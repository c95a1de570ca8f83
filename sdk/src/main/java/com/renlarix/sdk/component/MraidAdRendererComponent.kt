/*
 * Builds MRAID ad renderers and makes them available through a shared registry. Calling register
 * reports the module to TelemetryManager and then files a new component under MRAID_AD_RENDERER,
 * after which createInstance yields a separate MraidAdRenderer for each context, config and
 * listener passed in.
 */
package com.renlarix.sdk.component

import android.content.Context
import com.renlarix.sdk.AdRendererConfig
import com.renlarix.sdk.AdRendererListener
import com.renlarix.sdk.BaseAdRenderer
import com.renlarix.sdk.mraid.MraidAdRenderer
import com.renlarix.sdk.omid.MraidOmidBridge
import com.renlarix.sdk.telemetry.TelemetryManager

class MraidAdRendererComponent : AdRendererComponent {
    override fun createInstance(
        context: Context,
        config: AdRendererConfig,
        listener: AdRendererListener
    ): BaseAdRenderer<MraidOmidBridge> {
        // Each call constructs a new renderer, so no renderer state is shared between instances.
        return MraidAdRenderer(context, config, listener)
    }

    companion object {
        @JvmStatic
        fun createComponent(): MraidAdRendererComponent {
            return MraidAdRendererComponent()
        }

        @JvmStatic
        fun register() {
            TelemetryManager.registerModule(
                "com.renlarix.sdk.mraid",
                "1.10.0"
            )
            ComponentRegistrar.registerComponent(
                ComponentType.MRAID_AD_RENDERER,
                createComponent()
            )
        }
    }
}
