package com.renlarix.sdk

import com.renlarix.sdk.config.ObservableConfig

/**
 * What a renderer is told about the ad it renders. Sizes are in dp.
 */
class AdRendererConfig @JvmOverloads constructor(
    val adWidth: Int,
    val adHeight: Int,
    val isFullscreenAd: Boolean,
    val observableConfig: ObservableConfig?,
    val extendedAdType: ExtendedAdType?,
    val vpaidAllowed: Boolean = true,
)
