/*
 * Keys of the component registry, one per renderer kind: MRAID and VAST.
 */
package com.renlarix.sdk.component;

public enum ComponentType {
    MRAID_AD_RENDERER,
    VAST_AD_RENDERER
}
