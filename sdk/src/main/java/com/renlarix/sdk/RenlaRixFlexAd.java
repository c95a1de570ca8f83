package com.renlarix.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.internal.mute.MutableAd;
import com.renlarix.sdk.internal.mute.MutableAdController;
import com.renlarix.sdk.rtb.MfxMediaType;
import com.renlarix.sdk.telemetry.TelemetrySdkActionFactory;
import com.renlarix.sdk.telemetry.TelemetrySdkActionType;
import com.renlarix.sdk.utils.AdErrorCallback;
import com.renlarix.sdk.utils.PlacementUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A Flex Ad renders a fullscreen ad that can be shown as a thumbnail at a customizable position
 * or expanded to full screen.
 */
public class RenlaRixFlexAd implements WinningBidInfoSource, MutableAd {
    /**
     * Corner of the screen where the thumbnail is anchored.
     */
    public enum Position {
        /**
         * Creative is displayed in the top left corner of the screen
         */
        TOP_LEFT(0),
        /**
         * Creative is displayed in the top right corner of the screen
         */
        TOP_RIGHT(1),
        /**
         * Creative is displayed in the bottom left corner of the screen
         */
        BOTTOM_LEFT(2),
        /**
         * Creative is displayed in the bottom right corner of the screen
         */
        BOTTOM_RIGHT(3);

        /**
         * This anchor (0 to 3) is the value stored under ObservableConfigKey.POSITION.
         */
        private final int positionAnchor;

        Position(int positionAnchor) {
            this.positionAnchor = positionAnchor;
        }

        public int getPositionAnchor() {
            return positionAnchor;
        }
    }

    /**
     * Enum for the possible states of the flex ad
     */
    public enum AdState {
        /**
         * Ad is displayed according to current position
         */
        THUMBNAIL,
        /**
         * Ad is displayed full screen
         */
        FULL_SCREEN
    }

    /**
     * Listener for events related to loading and showing an ad.
     */
    public interface Listener extends BaseAdListener {
        /**
         * Fullscreen WebView with the ad inside is closed.
         */
        void onAdClosed();

        /**
         * Called when the ad state changes between thumbnail and fullscreen.
         */
        void onStateChange(@NonNull AdState renderState);
    }

    @NonNull
    private final Handler handler;

    @NonNull
    protected final ObservableConfig observableConfig;

    @NonNull
    private final AdInstanceInfo adInstanceInfo;

    @NonNull
    private final AdController.AdType adType = AdController.AdType.FLEX;

    @NonNull
    protected AdController adController;

    @NonNull
    private Position position = Position.BOTTOM_RIGHT;

    @NonNull
    private AdState adState = AdState.THUMBNAIL;

    protected Listener adListener;

    protected AdController.AdListener adControllerListener;

    protected String placementId;

    @Nullable
    private AppLifecycleHelper.ActivityLifecycleObserver renderingActivityOnDestroyListener;

    @NonNull
    protected Context context;

    @NonNull
    protected final MutableAdController mutableAdController;

    /**
     * Create an ad and load it later on.
     *
     * @param context     any context; only its application context is kept
     * @param placementId The placement ID created on the RenlaRix Dashboard for your Ad Unit
     */
    public RenlaRixFlexAd(@NonNull Context context, @NonNull String placementId) {
        this(context, placementId, false);
    }

    RenlaRixFlexAd(@NonNull Context context, @NonNull String placementId, boolean isTestInstance) {
        this.handler = Utils.getHandler();
        // Only the application context is kept, so no Activity is retained by this ad.
        this.context = context.getApplicationContext();
        this.placementId = placementId;
        adInstanceInfo = new AdInstanceInfo(this, adType.getValue(), placementId);
        observableConfig = new ObservableConfig();
        mutableAdController = new MutableAdController(observableConfig, true, adInstanceInfo);
        // Any failure in setup is only logged. After a failure before init(), adController stays
        // unset: the status queries then answer false or null, a load reports AD_LOAD_ERROR and a
        // show only logs.
        try {
            observableConfig.setValue(ObservableConfigKey.MAX_CLOSE_BUTTON_DELAY, 0L);

            adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                    TelemetrySdkActionType.AD_INSTANCE_CREATED,
                    adInstanceInfo,
                    null));

            // Instance info and the initial anchor are put into the config before the mute
            // controller is initialised and before the ad controller is created.
            observableConfig.setValue(ObservableConfigKey.AD_INSTANCE_INFO, adInstanceInfo);
            observableConfig.setValue(ObservableConfigKey.POSITION, position.getPositionAnchor());

            mutableAdController.init();

            // Exceptions from the app's listener are caught and logged so they never escape the
            // error callback.
            AdErrorCallback adErrorCallback = (adError, observableConfig) -> {
                try {
                    RenlaRix.logDebug("Ad Error: " + adError);
                    if (adListener != null) {
                        adListener.onAdError(adError);
                    }
                } catch (Throwable t) {
                    StabilityHelper.logException(RenlaRixFlexAd.this, t);
                }
            };
            observableConfig.setValue(ObservableConfigKey.AD_ERROR_CALLBACK, adErrorCallback);

            // This must run before init(), so the controller receives the placement ID as
            // rewritten by detectTestMode.
            detectTestModeFromPlacementId();
            adControllerListener = createListener();
            // Test instances skip init(), so a subclass can call it later with an overridden
            // createAdController.
            if (!isTestInstance) {
                init();
            }
        } catch (Throwable t) {
            StabilityHelper.logException(this, t);
        }
    }

    void init() throws Throwable {
        adController = createAdController(context, placementId, adInstanceInfo, 200, 112, observableConfig, adControllerListener);
    }

    AdController createAdController(Context context, String placementId, AdInstanceInfo adInstanceInfo, int screenSizeX, int screenSizeY, ObservableConfig observableConfig, AdController.AdListener adControllerListener) throws Throwable {
        return new AdController(context, placementId, adType, adInstanceInfo, screenSizeX, screenSizeY, observableConfig, adControllerListener);
    }

    private void detectTestModeFromPlacementId() throws Throwable {
        if (placementId == null) {
            return;
        }
        // The callback replaces placementId with the cleaned value that detectTestMode hands back.
        PlacementUtil.detectTestMode(placementId, observableConfig, cleanPlacementId -> placementId = cleanPlacementId);
    }

    /**
     * Performs loading of the ad.
     */
    public void loadAd() {
        try {
            // Loading always runs on the handler, so this call returns immediately.
            handler.post(this::loadAdInternal);
        } catch (Throwable t) {
            StabilityHelper.logException(RenlaRixFlexAd.this, t);
        }
    }

    private void loadAdInternal() {
        try {
            // A destroyed controller ignores load requests without reporting an error.
            if (adController.isDestroyed()) {
                return;
            }
            adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                    TelemetrySdkActionType.AD_LOAD_REQUESTED,
                    adInstanceInfo,
                    null));
            adController.loadAd();
        } catch (Throwable t) {
            StabilityHelper.logAdErrorException(
                    RenlaRixFlexAd.this,
                    t,
                    observableConfig,
                    AdError.AD_LOAD_ERROR);
        }
    }


    /**
     * Displays the ad according to the current position.
     */
    public void showAd() {
        showAd(position);
    }

    /**
     * You can show FlexAd with specified position directly (without having to call {@link #setPosition(Position)}).
     * Same as {@link #showAd()}, but it saves the call to a setter.
     */
    public void showAd(@NonNull Position position) {
        try {
            handler.post(() -> showAdInternal(position));
        } catch (Throwable t) {
            StabilityHelper.logException(RenlaRixFlexAd.this, t);
        }
    }

    private void showAdInternal(@NonNull Position position) {
        try {
            // An unloaded ad is only logged here; no listener callback is fired.
            if (!isLoaded()) {
                RenlaRix.logError("Flex Ad failed to show because there is no ad loaded. " +
                        "Ensure that you call loadAd() and check that an ad is loaded before calling showAd().");
                return;
            }
            // The position is written synchronously, already on the handler, so the config holds
            // it before showFullscreenAd() runs.
            if (applyPosition(position)) {
                updateObservableConfigPosition(position);
            }
            adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                    TelemetrySdkActionType.AD_SHOW_REQUESTED,
                    adInstanceInfo,
                    null));
            adController.showFullscreenAd();

            // Registered after the show request so that the rendering activity can be matched
            // against it.
            startRenderingActivityOnDestroyChecking();
        } catch (Throwable t) {
            StabilityHelper.logAdRenderingException(
                    RenlaRixFlexAd.this,
                    t,
                    observableConfig);
        }
    }

    private void startRenderingActivityOnDestroyChecking() throws Throwable {
        renderingActivityOnDestroyListener = new AppLifecycleHelper.ActivityLifecycleObserver() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Only the destruction of the activity that renders this ad is handled.
                if (activity != adController.renderingActivity) {
                    return;
                }
                // Removed first, so the observer acts at most once per show.
                stopRenderingActivityOnDestroyChecking();
                if (adController.isDestroyed()) {
                    return;
                }
                // The ad is closed only if it is still on screen when its activity goes away.
                if (!adController.isAdRendering()) {
                    return;
                }
                closeAd();
            }
        };
        AppLifecycleHelper.addActivityLifecycleObserver(renderingActivityOnDestroyListener);
    }

    /**
     * Removal is posted to the handler, which is where showAdInternal registers the observer. The
     * null check makes repeated calls from closeAd, onAdClosed and onActivityDestroyed harmless.
     */
    private void stopRenderingActivityOnDestroyChecking() {
        handler.post(() -> {
            try {
                if (renderingActivityOnDestroyListener != null) {
                    AppLifecycleHelper.removeActivityLifecycleObserver(renderingActivityOnDestroyListener);
                    renderingActivityOnDestroyListener = null;
                }
            } catch (Throwable t) {
                StabilityHelper.logException(RenlaRixFlexAd.this, t);
            }
        });
    }

    /**
     * Closes a FlexAd that is currently on screen.
     */
    public void closeAd() {
        try {
            // Close and observer removal are both posted to the same handler and run in that
            // order.
            handler.post(this::closeAdInternal);
            stopRenderingActivityOnDestroyChecking();
        } catch (Throwable t) {
            StabilityHelper.logException(RenlaRixFlexAd.this, t);
        }
    }

    private void closeAdInternal() {
        try {
            // Closing an ad that is not on screen does nothing.
            if (!adController.isAdRendering()) {
                return;
            }
            adController.closeFullscreenAd();
        } catch (Throwable t) {
            StabilityHelper.logAdRenderingException(
                    RenlaRixFlexAd.this,
                    t,
                    observableConfig);
        }
    }

    /**
     * Gets the currently set position of the ad
     *
     * @return The current position
     * @see Position
     */
    @NonNull
    public Position getPosition() {
        return position;
    }

    /**
     * Sets the position where the ad should be displayed.
     * It can be called at any time, even before you call {@link #loadAd()}.
     * The config update is posted to the internal Handler.
     *
     * @param position A constant from {@link Position}
     */
    public void setPosition(@NonNull Position position) {
        try {
            // The field changes right away, so getPosition() reflects the new value before the
            // posted config write runs.
            if (applyPosition(position)) {
                handler.post(() -> updateObservableConfigPosition(position));
            }
        } catch (Throwable t) {
            StabilityHelper.logException(RenlaRixFlexAd.this, t);
        }
    }

    /**
     * Returns true only when the position actually changed, so an unchanged position never
     * rewrites the config.
     */
    private boolean applyPosition(Position position) {
        if (this.position == position) {
            return false;
        }

        this.position = position;
        return true;
    }

    private void updateObservableConfigPosition(@NonNull Position position) {
        try {
            // This skips a stale posted update. For example, setPosition(TOP_LEFT) followed by
            // setPosition(TOP_RIGHT) before the handler runs makes the TOP_LEFT update see
            // TOP_RIGHT and do nothing.
            if (this.position != position) {
                return;
            }

            observableConfig.setValue(
                    ObservableConfigKey.POSITION,
                    position.getPositionAnchor());
        } catch (Throwable t) {
            StabilityHelper.logException(RenlaRixFlexAd.this, t);
        }
    }

    /**
     * @return true if an ad is ready to be shown
     */
    public boolean isLoaded() {
        return adController != null && adController.isAdLoaded();
    }

    /**
     * If the ad was successfully shown, this will return true now that
     * the view is displayed.
     *
     * @return if the ad is expanded or collapsed
     */
    public boolean isRendering() {
        // A missing or destroyed controller always counts as not rendering.
        if (adController == null || adController.isDestroyed()) {
            return false;
        }
        return adController.isAdRendering();
    }

    /**
     * Is the ad currently loading.
     * If you want to query if ad load() was completed, use {@link #isLoaded()}.
     */
    public boolean isLoading() {
        return adController != null && adController.isAdLoading();
    }

    private AdController.AdListener createListener() {
        return new AdController.AdListener() {
            @Override
            public void onAdLoaded() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                        "onAdLoaded",
                        adInstanceInfo,
                        null));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdNotFilled(int reason) throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                        "onAdNotFilled",
                        adInstanceInfo,
                        null));
                if (adListener != null) {
                    adListener.onAdNotFilled();
                }
            }

            @Override
            public void onAdClosed() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                        "onAdClosed",
                        adInstanceInfo,
                        null));
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                        TelemetrySdkActionType.AD_INSTANCE_DESTROYED,
                        adInstanceInfo,
                        null));

                // The replacement controller is built from the current one before that one is
                // destroyed, so adController is never left pointing at a destroyed instance. The
                // closed ad cannot be shown again; the caller has to call loadAd() on the new
                // controller.
                AdController newAdController = adController.newInstance(adControllerListener);
                adController.destroy();
                // The listener is cleared only after destroy(), so callbacks fired during teardown
                // still reach this flex ad.
                adController.adListener = null;

                adController = newAdController;
                // An ad closed from within never passes through closeAd(), so its observer goes here.
                stopRenderingActivityOnDestroyChecking();
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }

            @Override
            public void onAdRendered() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                        "onAdRendered",
                        adInstanceInfo,
                        null));
                if (adListener != null) {
                    adListener.onAdRendered();
                }
            }

            @Override
            public void onAdClicked() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                        "onAdClicked",
                        adInstanceInfo,
                        null));
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }

            @Override
            public void onAdExpired() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                        "onAdExpired",
                        adInstanceInfo,
                        null));
                AdController newAdController = adController.newInstance(adControllerListener);

                // A failing destroy() is only logged, so the expired controller is still replaced
                // and the app is still notified.
                try {
                    adController.destroy();
                } catch (Throwable t) {
                    StabilityHelper.logException(this, t);
                }
                adController = newAdController;
                if (adListener != null) {
                    adListener.onAdExpired();
                }
            }

            @Override
            public void onAdControllerUpdated(@NonNull AdController newAdController) throws Throwable {
                RenlaRix.logDebug("[FlexAd::RtbCacheMonitor] onAdControllerUpdated");

                // The shared listener is attached to the new controller before the old one is
                // detached, so events keep arriving during the swap.
                newAdController.adListener = adControllerListener;

                // The listener is cleared before destroy(), so nothing the old controller fires
                // while tearing down reaches this flex ad or the app.
                adController.adListener = null;
                adController.destroy();
                adController = newAdController;
            }

            @Override
            public void onAdError(AdError error) throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                        "onAdError",
                        adInstanceInfo,
                        error != null ? error.getErrorMessage() : null));

                // A runtime error is reported as a no-fill when the controller is NOT_FILLED and
                // as an error when it is RENDERED. In any other state it only reaches telemetry.
                if (error == AdError.AD_RUNTIME_ERROR) {
                    if (adController.adState == AdController.AdState.NOT_FILLED) {
                        if (adListener != null) {
                            adListener.onAdNotFilled();
                        }
                    } else if (adController.adState == AdController.AdState.RENDERED) {
                        if (adListener != null) {
                            adListener.onAdError(AdError.AD_RUNTIME_ERROR);
                        }
                    }
                } else {
                    if (adListener != null) {
                        adListener.onAdError(error);
                    }
                }

            }

            @Override
            public void onFullscreenChanged(boolean isFullscreen) {
                if (isFullscreen) {
                    adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                            "onAdExpanded",
                            adInstanceInfo,
                            null));
                    // adState is updated before the listener runs, so getRenderState() inside
                    // onStateChange returns the new state.
                    adState = AdState.FULL_SCREEN;
                } else {
                    adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                            "onAdCollapsed",
                            adInstanceInfo,
                            null));
                    adState = AdState.THUMBNAIL;
                }
                if (adListener != null) {
                    adListener.onStateChange(adState);
                }
            }

            @NonNull
            @Override
            public Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable {
                // A new mutable set is returned on every call.
                return new HashSet<>(Arrays.asList(MfxMediaType.BANNER, MfxMediaType.VIDEO));
            }
        };
    }

    /**
     * Sets a listener for events related to the ad.
     *
     * @param listener to set
     */
    public void setListener(Listener listener) {
        adListener = listener;
    }

    /**
     * Used to force change of the `renderState` of the Ad.
     * Can also be set by interacting with an ad.
     *
     * @param newState Either full screen, or thumbnail mode.
     */
    public void setRenderState(@NonNull AdState newState) {
        try {
            handler.post(() -> setRenderStateInternal(newState));
        } catch (Throwable t) {
            StabilityHelper.logException(this, t);
        }
    }

    private void setRenderStateInternal(@NonNull AdState newState) {
        try {
            // Requests made while nothing is rendering are dropped. adState itself only changes
            // when the controller reports a change through onFullscreenChanged.
            if (!isRendering()) {
                return;
            }
            observableConfig.setValue(ObservableConfigKey.FULLSCREEN, newState == AdState.FULL_SCREEN);
        } catch (Throwable t) {
            StabilityHelper.logException(this, t);
        }
    }

    /**
     * @return State of the ad. Returns a {@link AdState} enum.
     */
    @NonNull
    public AdState getRenderState() {
        return adState;
    }

    @Override
    @Nullable
    public WinningBidInfo getWinningBidInfo() {
        // Returns null rather than querying a missing or destroyed controller.
        if (adController == null || adController.isDestroyed()) {
            return null;
        }
        return adController.getWinningBidInfo();
    }

    @Override
    public void setMuted(boolean mute) {
        mutableAdController.setMuted(mute);
    }

    @Override
    public boolean isMuted() {
        return mutableAdController.isMuted();
    }

    @Nullable
    @Override
    public MuteChangedListener getMuteChangedListener() {
        return mutableAdController.getMuteChangedListener();
    }

    @Override
    public void setMuteChangedListener(@Nullable MuteChangedListener muteChangedListener) {
        mutableAdController.setMuteChangedListener(muteChangedListener);
    }

    public boolean isTestMode() {
        try {
            return PlacementUtil.isTestMode(observableConfig);
        } catch (Throwable t) {
            StabilityHelper.logException(RenlaRixFlexAd.this, t);
            // A failure while reading the config is logged and treated as test mode being off.
            return false;
        }
    }

    public void setTestMode(boolean shouldEnable) {
        try {
            PlacementUtil.setTestMode(observableConfig, shouldEnable);
            adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceSetTestModeAction(
                    shouldEnable,
                    adInstanceInfo));
        } catch (Throwable t) {
            StabilityHelper.logException(RenlaRixFlexAd.this, t);
        }
    }
}
