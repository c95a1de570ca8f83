/*
 * Factory contract: each component builds a renderer from a context, a config and a listener, and
 * is registered per ComponentType.
 */
package com.renlarix.sdk.component;

import android.content.Context;

import com.renlarix.sdk.AdRendererConfig;
import com.renlarix.sdk.AdRendererListener;
import com.renlarix.sdk.BaseAdRenderer;

/**
 * Makes the renderers of one kind of markup.
 */
public interface AdRendererComponent {
    BaseAdRenderer<?> createInstance(Context context, AdRendererConfig config, AdRendererListener listener) throws Throwable;
}
