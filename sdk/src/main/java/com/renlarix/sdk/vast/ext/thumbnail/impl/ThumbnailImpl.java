/*
 * Defines the operations the controller performs on a thumbnail implementation: binding and
 * unbinding the floating container with the ad content, entering and leaving fullscreen with an
 * optional completion action, and refreshing the layout.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.ad.rendering.FloatingContainer;

public interface ThumbnailImpl {
    void bindFloatingContainer(@NonNull Activity activity, @NonNull FloatingContainer floatingContainer, @NonNull View adContent) throws Throwable;

    void unbindFloatingContainer() throws Throwable;

    void onEnterFullscreen(@Nullable Runnable completeAction) throws Throwable;

    void onExitFullscreen(@Nullable Runnable completeAction) throws Throwable;

    void onInvalidateLayout() throws Throwable;
}
