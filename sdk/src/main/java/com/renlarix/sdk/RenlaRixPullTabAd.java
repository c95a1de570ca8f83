package com.renlarix.sdk;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.rtb.MfxMediaType;
import com.renlarix.sdk.telemetry.TelemetrySdkActionFactory;
import com.renlarix.sdk.telemetry.TelemetrySdkActionType;
import com.renlarix.sdk.utils.AdErrorCallback;
import com.renlarix.sdk.utils.PlacementUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a PullTab Ad. It handles the creation of the internal {@link AdController}
 * and provides a friendly API to manage the ad lifecycle accordingly.
 * <p>
 * This API invokes calls to the internal {@link AdController}.
 */
public class RenlaRixPullTabAd implements WinningBidInfoSource {
    /**
     * Public load and show calls only post to this handler, so the work runs later on the
     * handler's thread and the public calls return at once.
     */
    @NonNull
    private final Handler handler = Utils.getHandler();
    @NonNull
    private final AdInstanceInfo adInstanceInfo;
    @NonNull
    private final AdController.AdType adType = AdController.AdType.PULLTAB;

    protected Activity activity;
    protected String placementId;
    protected ObservableConfig observableConfig;
    protected AdController adController;
    protected Listener adListener;
    protected AdController.AdListener adControllerListener;

    /**
     * Creates a new {@link RenlaRixPullTabAd} for an existing PullTab {@code placementId}.
     *
     * @param activity    the {@link android.app.Activity} in which the PullTab Ad will be shown
     * @param placementId the PullTab placement id to be used when requesting an Ad
     */
    public RenlaRixPullTabAd(@NonNull Activity activity, @NonNull String placementId) {
        this(activity, placementId, false);
    }

    /**
     * With forTesting set, init() is skipped and adController stays null until init() is called
     * separately; loadAd() then does nothing.
     */
    RenlaRixPullTabAd(@NonNull Activity activity, @NonNull String placementId, boolean forTesting) {
        this.activity = activity;
        this.placementId = placementId;

        // Create AdInstanceInfo:
        adInstanceInfo = new AdInstanceInfo(this, adType.getValue(), placementId);
        // Sent before the try block, so the creation event is recorded even if the setup below
        // throws.
        adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                TelemetrySdkActionType.AD_INSTANCE_CREATED,
                adInstanceInfo,
                null
        ));

        // Any setup failure is logged and swallowed. The object still exists, but adController may
        // be null, and load requests are then silently ignored.
        try {
            this.observableConfig = new ObservableConfig();
            observableConfig.setValue(ObservableConfigKey.AD_INSTANCE_INFO, adInstanceInfo);

            // Reads this.adListener each time it fires, so a listener set after construction still
            // receives errors. Exceptions thrown by the listener are logged, not propagated.
            AdErrorCallback adErrorCallback = (adError, config) -> {
                try {
                    RenlaRix.logDebug("Ad Error: " + adError);
                    if (this.adListener != null) {
                        this.adListener.onAdError(adError);
                    }
                } catch (Throwable throwable) {
                    StabilityHelper.logException(this, throwable);
                }
            };

            observableConfig.setValue(ObservableConfigKey.AD_ERROR_CALLBACK, adErrorCallback);

            // Must run before init(). The callback can replace placementId, and init() passes the
            // field's value to the AdController.
            detectTestModeFromPlacementId();

            // Created before init() because createAdController receives this listener.
            this.adControllerListener = createListener();

            if (!forTesting) {
                init();
            }
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    void init() throws Throwable {
        this.adController = createAdController(activity, placementId, adInstanceInfo, -1, -1, observableConfig, adControllerListener);
        AppLifecycleHelper.tryToRefreshFirstActivity(activity);
    }

    /**
     * Package-private and non-final, so code in the same package can override it to supply a
     * different controller.
     */
    AdController createAdController(
            Activity activity,
            String placementId,
            AdInstanceInfo adInstanceInfo,
            int adWidth,
            int adHeight,
            ObservableConfig observableConfig,
            AdController.AdListener adListener
    ) throws Throwable {
        return new AdController(
                activity,
                placementId,
                adType,
                adInstanceInfo,
                adWidth,
                adHeight,
                observableConfig,
                adListener
        );
    }

    /**
     * Does nothing if the config or the placement id is null. Otherwise the callback may overwrite
     * placementId with a rewritten id.
     */
    private void detectTestModeFromPlacementId() throws Throwable {
        if (observableConfig == null) return;
        if (this.placementId == null) return;
        PlacementUtil.detectTestMode(this.placementId, observableConfig, newPlacementId -> {
            this.placementId = newPlacementId;
        });
    }

    /**
     * Asks the internal {@link AdController} to load a PullTab Ad.
     * {@link Listener#onAdLoaded} will be called if the Ad was successfully loaded,
     * otherwise if the Ad couldn't be loaded for any reason, {@link Listener#onAdError(AdError)}
     * will be called. It is usually a good idea to call this in a preloading step before actually
     * showing the Ad.
     */
    public void loadAd() {
        try {
            // Only a failure to post is caught here. Failures during the load itself are handled
            // in loadAdInternal.
            handler.post(this::loadAdInternal);
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    private void loadAdInternal() {
        try {
            // A missing controller (failed setup, or forTesting without init) is ignored without
            // notifying the listener.
            if (adController == null) return;
            adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                    TelemetrySdkActionType.AD_LOAD_REQUESTED,
                    adInstanceInfo,
                    null
            ));
            adController.loadAd();
        } catch (Throwable throwable) {
            // Load failures are logged as AD_LOAD_ERROR together with the config, unlike the plain
            // logging used for posting failures.
            StabilityHelper.logAdErrorException(this, throwable, observableConfig, AdError.AD_LOAD_ERROR);
        }
    }

    /**
     * Shows the loaded PullTab Ad. Logs an error and does nothing if no ad is loaded.
     */
    public void showAd() {
        try {
            handler.post(this::showAdInternal);
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    private void showAdInternal() {
        try {
            // Checked on the handler's thread when the posted task runs, not when showAd() was
            // called.
            if (!isLoaded()) {
                RenlaRix.logError("PullTab Ad failed to show because there is no ad loaded. " +
                        "Ensure that you call loadAd() and check that an ad is loaded before calling " +
                        "showAd().");
                return;
            }

            adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                    TelemetrySdkActionType.AD_SHOW_REQUESTED,
                    adInstanceInfo,
                    null
            ));
            adController.showFullscreenAd();
        } catch (Throwable throwable) {
            StabilityHelper.logAdRenderingException(this, throwable, observableConfig);
        }
    }

    /**
     * Check if an Ad has been loaded and is ready to be shown.
     *
     * @return A boolean indicating whether Ad is loaded.
     */
    public boolean isLoaded() {
        return adController != null && adController.isAdLoaded();
    }

    /**
     * Check if an Ad is being loaded.
     *
     * @return A boolean indicating whether Ad is loading.
     */
    public boolean isLoading() {
        return adController != null && adController.isAdLoading();
    }

    /**
     * Each callback records telemetry first, then forwards to the public listener if one is set. A
     * null listener is allowed.
     */
    private AdController.AdListener createListener() {
        return new AdController.AdListener() {

            @Override
            public void onAdLoaded() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdLoaded", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdNotFilled(int reason) throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdNotFilled", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdNotFilled();
                }
            }

            @Override
            public void onAdClosed() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdClosed", adInstanceInfo, null));

                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceAction(
                        TelemetrySdkActionType.AD_INSTANCE_DESTROYED,
                        adInstanceInfo,
                        null
                ));
                // The replacement is made from the old controller before the old one is destroyed.
                // The old controller's listener is then cleared so its late callbacks no longer
                // reach this ad.
                AdController newAdController = adController.newInstance(adControllerListener);

                adController.destroy();
                adController.adListener = null;
                adController = newAdController;

                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }

            @Override
            public void onAdRendered() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdRendered", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdRendered();
                }
            }

            @Override
            public void onAdClicked() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdClicked", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }

            @Override
            public void onAdExpired() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdExpired", adInstanceInfo, null));

                // A failing destroy is logged and does not stop the replacement from being
                // installed.
                AdController newAdController = adController.newInstance(adControllerListener);
                try {
                    adController.destroy();
                    adController = null;
                } catch (Throwable throwable) {
                    StabilityHelper.logException(this, throwable);
                }
                adController = newAdController;

                if (adListener != null) {
                    adListener.onAdExpired();
                }
            }

            // Hands the new controller this ad's listener before detaching and destroying the old
            // one. The public listener is not notified of the swap.
            @Override
            public void onAdControllerUpdated(AdController newAdController) throws Throwable {
                RenlaRix.logDebug("[PullTab::RtbCacheMonitor] onAdControllerUpdated");
                newAdController.adListener = adControllerListener;
                adController.adListener = null;
                adController.destroy();
                adController = newAdController;
            }

            @Override
            public void onAdError(AdError adError) throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdError", adInstanceInfo, adError == null ? null : adError.getErrorMessage()));

                // Runtime errors are mapped by controller state. NOT_FILLED is reported as not
                // filled, and RENDERED as an error. In any other state only the telemetry event is
                // sent.
                if (adError == AdError.AD_RUNTIME_ERROR) {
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
                        adListener.onAdError(adError);
                    }
                }
            }

            @Override
            public void onFullscreenChanged(boolean isFullscreen) throws Throwable {
                // Only entering fullscreen is reported, as a pull. Leaving fullscreen is not
                // forwarded.
                if (isFullscreen) {
                    adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction("onAdPulled", adInstanceInfo, null));

                    if (adListener != null) {
                        adListener.onAdPulled();
                    }
                }
            }

            @Override
            public Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable {
                // A new set on every call, holding BANNER only.
                return new HashSet<MfxMediaType>(Arrays.asList(MfxMediaType.BANNER));
            }
        };
    }

    /**
     * Sets the listener to be notified of Ad loading successes and failures and of when
     * Ads are shown and closed.
     *
     * @param adListener the listener to notify, or {@code null} to stop notifications.
     */
    public void setListener(Listener adListener) {
        this.adListener = adListener;
    }

    /**
     * Returns the {@link WinningBidInfo} object containing details of the current loaded PullTab Ad.
     *
     * @return A {@link WinningBidInfo} containing details of the current loaded PullTab Ad.
     */
    @Override
    @Nullable
    public WinningBidInfo getWinningBidInfo() {
        // Null when no controller was created.
        if (adController == null) return null;
        return adController.getWinningBidInfo();
    }

    /**
     * Gets a boolean indicating whether test mode is on.
     *
     * @return A boolean indicating whether test mode is on.
     */
    public boolean isTestMode() {
        try {
            return PlacementUtil.isTestMode(observableConfig);
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
        // Reached only when the lookup threw, so failures read as test mode off.
        return false;
    }

    /**
     * Sets if the PullTab Ad being shown is in Test Mode.
     *
     * @param testMode A boolean indicating whether test mode is to be enabled or not.
     */
    public void setTestMode(boolean testMode) {
        try {
            PlacementUtil.setTestMode(observableConfig, testMode);
            adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdInstanceSetTestModeAction(
                    testMode,
                    adInstanceInfo
            ));
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    /**
     * The listener for this API. It wraps AdController's listener.
     */
    public interface Listener extends BaseAdListener {
        /**
         * Called when the rendered ad closes.
         * You can choose to do some ad preloading here.
         *
         * @throws Throwable Exception thrown when calling to this method.
         */
        void onAdClosed() throws Throwable;

        /**
         * Called when the pull tab is pulled and the ad goes fullscreen.
         */
        void onAdPulled() throws Throwable;
    }
}
