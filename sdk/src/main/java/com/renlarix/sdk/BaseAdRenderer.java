/*
 * Base of the renderers. A subclass loads markup in preload and supplies the extended controller
 * that render binds, with the container, ad size and activity. The renderer listens to the ad's
 * observable config from construction until destroy, moving a thumbnail controller when POSITION
 * changes. Closing goes through the controller when there is one, finishes exactly once in
 * onAdReadyToClose, and then tells the AdRendererListener. Lifecycle events go to the single
 * Callback the owner sets.
 */
package com.renlarix.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import com.renlarix.sdk.ad.rendering.ExtendedController;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.internal.RtbLossReason;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders one ad's markup into its container. T is the renderer's OMID bridge.
 */
public abstract class BaseAdRenderer<T> {
    protected final Context context;
    protected final AdRendererConfig config;
    protected final AdRendererListener listener;
    protected final Handler handler = Utils.getHandler();
    /**
     * Subclasses fill this list, and the getter hands out the list itself rather than a copy, so
     * callers see later additions.
     */
    protected final List<View> externalFriendlyObstructions = new ArrayList<>();

    protected AdRendererContainer container;
    protected ExtendedController extendedController;
    protected Activity renderingActivity;
    protected T omidBridge;
    protected View closeBtn;
    /**
     * Set by subclasses once the markup is loaded. render reads it to tell a controller created
     * afterwards that the markup is already there.
     */
    protected boolean admLoaded;
    /**
     * Never reset, so a renderer closes only once.
     */
    private boolean closed;
    private Callback<AdLifecycleEvent> adLifecycleListener;

    /**
     * Kept in a field so destroy removes the very listener the constructor added; a fresh method
     * reference would be a different object.
     */
    private final ObservableConfig.Listener configListener = this::onConfigValueChanged;

    public BaseAdRenderer(Context context, AdRendererConfig config, AdRendererListener listener) {
        this.context = context;
        this.config = config;
        this.listener = listener;
        if (config.getObservableConfig() != null) {
            config.getObservableConfig().addListener(configListener);
        }
    }

    /**
     * A thumbnail follows the ad's POSITION.
     */
    protected void onConfigValueChanged(ObservableConfigKey key, Object value) throws Throwable {
        // Other keys, and controllers of other types, are ignored. The value is cast to Integer,
        // so POSITION must carry an Integer.
        if (key == ObservableConfigKey.POSITION && extendedController instanceof ThumbnailAdController) {
            ((ThumbnailAdController) extendedController).setPositionAnchor((Integer) value);
            extendedController.invalidateLayout();
        }
    }

    /**
     * The flex ads' extended controller, at the ad's POSITION.
     */
    protected ThumbnailAdController createThumbnailAdController(Activity activity) throws Throwable {
        ThumbnailAdController controller = new ThumbnailAdController(activity);
        ObservableConfig observableConfig = getObservableConfig();
        // Without a POSITION value, the controller keeps the anchor it starts with.
        if (observableConfig != null && observableConfig.hasValue(ObservableConfigKey.POSITION)) {
            controller.setPositionAnchor((Integer) observableConfig.getValue(ObservableConfigKey.POSITION));
        }
        return controller;
    }

    /**
     * Loads the markup; the renderer reports onPreloadStatusChange(true) once the ad is ready.
     */
    public abstract void preload(String adm) throws Throwable;

    /**
     * Shows the preloaded ad in the activity, placed by the extended controller of the ad's type.
     */
    public void render(Activity activity) throws Throwable {
        // The controller gets the renderer and the ad size before bindContent places the container
        // in the activity. A controller may be null, in which case render only records the
        // activity.
        renderingActivity = activity;
        extendedController = createExtendedController(activity);
        if (extendedController != null) {
            extendedController.setRenderer(this);
            extendedController.setAdSize(config.getAdWidth(), config.getAdHeight());
            extendedController.bindContent(container, activity);
            if (admLoaded) {
                extendedController.onAdmLoaded();
            }
        }
    }

    protected abstract ExtendedController createExtendedController(Activity activity) throws Throwable;

    /**
     * Closes the ad; with an extended controller it closes when the controller is ready.
     */
    public void close() throws Throwable {
        // With a controller, closing waits for it to call onAdReadyToClose; without one, closing
        // happens at once.
        if (extendedController != null) {
            extendedController.requestClose();
        } else {
            onAdReadyToClose();
        }
    }

    /**
     * Removes the ad and reports it closed, once: a later close request finds it closed.
     */
    public void onAdReadyToClose() throws Throwable {
        // A second call returns here, without a second destroy or onAdClosed.
        if (closed) {
            return;
        }
        closed = true;
        // The controller is cleared first, so a later close() goes straight to onAdReadyToClose
        // and stops at the closed check.
        if (extendedController != null) {
            extendedController.unbindContent();
            extendedController = null;
        }
        // Destroy runs before the listener hears of the close, so the renderer is already detached
        // from the config when onAdClosed runs.
        destroy();
        listener.onAdClosed();
    }

    /**
     * Hands the event to the renderer's owner.
     */
    public void onAdLifecycleEvent(AdLifecycleEvent event) throws Throwable {
        // With no callback set, the event is dropped.
        if (adLifecycleListener != null) {
            adLifecycleListener.call(event);
        }
    }

    public void setAdLifecycleListener(Callback<AdLifecycleEvent> adLifecycleListener) {
        this.adLifecycleListener = adLifecycleListener;
    }

    /**
     * Unlike the other listener calls, a throw here is caught and logged, so this method declares
     * nothing.
     */
    public void onAdRuntimeError(RtbLossReason reason) {
        try {
            listener.onAdRuntimeError(reason);
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
    }

    /**
     * Drops the activity and unregisters the config listener. A subclass that overrides this
     * without calling through leaves the listener registered.
     */
    public void destroy() throws Throwable {
        renderingActivity = null;
        if (config.getObservableConfig() != null) {
            config.getObservableConfig().removeListener(configListener);
        }
    }

    public Context getContext() {
        return context;
    }

    public AdRendererListener getListener() {
        return listener;
    }

    public Handler getHandler() {
        return handler;
    }

    public AdRendererContainer getContainer() {
        return container;
    }

    public ExtendedController getExtendedController() {
        return extendedController;
    }

    public ObservableConfig getObservableConfig() {
        return config.getObservableConfig();
    }

    public Activity getRenderingActivity() {
        return renderingActivity;
    }

    public boolean hasOmidBridge() {
        return omidBridge != null;
    }

    public T getOmidBridge() {
        return omidBridge;
    }

    public View getCloseBtn() {
        return closeBtn;
    }

    public List<View> getExternalFriendlyObstructions() {
        return externalFriendlyObstructions;
    }

    /**
     * Returns dp, the unit of AdRendererConfig's ad sizes, converted from the display metrics'
     * pixels.
     */
    public int getScreenWidth() {
        return convertPxToDp(displayMetrics().widthPixels);
    }

    public int getScreenHeight() {
        return convertPxToDp(displayMetrics().heightPixels);
    }

    public int convertPxToDp(int px) {
        return Utils.convertPxToDp(context, px);
    }

    private DisplayMetrics displayMetrics() {
        return context.getResources().getDisplayMetrics();
    }
}
