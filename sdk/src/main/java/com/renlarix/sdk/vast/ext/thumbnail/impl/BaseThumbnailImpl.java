/*
 * Holds the state shared by both thumbnail implementations: the controller, the callback that
 * reports state changes to it, and the activity, container and ad content passed in at binding.
 * Binding only stores these references, so they are null until bindFloatingContainer runs.
 * Subclasses read the state through the controller, so they also see the FULLSCREEN and IDLE
 * changes the controller makes itself.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController;

abstract class BaseThumbnailImpl implements ThumbnailImpl {
    @NonNull
    protected final Callback<ThumbnailAdController.State> changeStateAction;

    @Nullable
    protected Activity activity;

    @Nullable
    protected FloatingContainer floatingContainer;

    @Nullable
    protected View adContent;

    @NonNull
    protected final ThumbnailAdController controller;

    public BaseThumbnailImpl(
            @NonNull ThumbnailAdController controller,
            @NonNull Callback<ThumbnailAdController.State> changeStateAction
    ) {
        this.controller = controller;
        this.changeStateAction = changeStateAction;
    }

    @Override
    public void bindFloatingContainer(@NonNull Activity activity,
                                      @NonNull FloatingContainer floatingContainer,
                                      @NonNull View adContent) throws Throwable {
        this.activity = activity;
        this.floatingContainer = floatingContainer;
        this.adContent = adContent;
    }

    protected ThumbnailAdController.State getState() {
        return controller.getState();
    }
}
