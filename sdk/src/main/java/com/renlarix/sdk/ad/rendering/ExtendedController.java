/*
 * Base class for controllers that host a renderer's view in an activity. bindContent stores the
 * activity before the subclass attaches the view, and unbindContent clears it only after the
 * subclass detaches, so both hooks can use it. Closing takes two steps: requestClose hands off to
 * the subclass's onAdCloseRequested, and the subclass later calls onAdReadyToClose. That call,
 * like lifecycle events, reaches the renderer only if one was set.
 */
package com.renlarix.sdk.ad.rendering;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.renlarix.sdk.AdLifecycleEvent;
import com.renlarix.sdk.BaseAdRenderer;
import com.renlarix.sdk.ExtendedAdType;

import org.json.JSONObject;

/**
 * Places a renderer's content in an activity and drives how it appears and closes.
 */
public abstract class ExtendedController {
    protected Activity activity;
    /** In dp, or ViewGroup.LayoutParams.MATCH_PARENT. */
    protected int adWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    protected int adHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Stays null until setRenderer is called; until then, ready-to-close and lifecycle events are
     * dropped.
     */
    private BaseAdRenderer<?> renderer;

    public void setRenderer(BaseAdRenderer<?> renderer) throws Throwable {
        this.renderer = renderer;
    }

    public void setAdSize(int adWidth, int adHeight) throws Throwable {
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    /**
     * Empty by default, so a controller without settings ignores the config.
     */
    public void setConfig(JSONObject configJson) throws Throwable {
    }

    public void bindContent(View adContent, Activity activity) throws Throwable {
        this.activity = activity;
        bindContentImpl(adContent, activity);
    }

    public void unbindContent() throws Throwable {
        unbindContentImpl();
        activity = null;
    }

    public void invalidateLayout() throws Throwable {
    }

    public void onAdmLoaded() throws Throwable {
    }

    /**
     * Starts closing; the controller calls onAdReadyToClose when the ad may go.
     */
    public void requestClose() throws Throwable {
        onAdCloseRequested();
    }

    protected abstract void bindContentImpl(View adContent, Activity activity) throws Throwable;

    protected abstract void unbindContentImpl() throws Throwable;

    protected abstract void onAdCloseRequested() throws Throwable;

    protected void onAdReadyToClose() throws Throwable {
        if (renderer != null) {
            renderer.onAdReadyToClose();
        }
    }

    protected void onAdLifecycleEvent(AdLifecycleEvent event) throws Throwable {
        if (renderer != null) {
            renderer.onAdLifecycleEvent(event);
        }
    }

    public abstract ExtendedAdType getExtendedAdType() throws Throwable;

    /**
     * Returns the value exactly as stored, so MATCH_PARENT comes back as MATCH_PARENT rather than
     * as a dp size.
     */
    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }
}
