/*
 * Runs one ad through AdState. loadAd moves the ad from IDLE to LOADING and asks a new repository
 * for an auction result. onAdResponse turns that result into winning markup or a no fill, and
 * preload hands the markup to a renderer of the matching component type, whose listener moves the
 * ad to LOADED. showFullscreenAd renders it as RENDERED, and the renderer's close callback ends in
 * CLOSED. Renderer, repository and cache-monitor callbacks all funnel into adListener, and destroy
 * sets a flag that makes the load callbacks return early.
 */
package com.renlarix.sdk;

import android.app.Activity;
import android.content.Context;

import com.renlarix.sdk.component.AdRendererComponent;
import com.renlarix.sdk.component.ComponentRegistrar;
import com.renlarix.sdk.component.ComponentType;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.internal.RtbLossReason;
import com.renlarix.sdk.internal.RtbResponse;
import com.renlarix.sdk.internal.repository.AdLoadingConfig;
import com.renlarix.sdk.internal.repository.AdRepositoryResponse;
import com.renlarix.sdk.internal.repository.Bid;
import com.renlarix.sdk.internal.repository.BiddingAdRepositoryResponse;
import com.renlarix.sdk.internal.repository.MfxHttpAdRepositoryResponse;
import com.renlarix.sdk.internal.repository.MfxRtbAdRepositoryResponse;
import com.renlarix.sdk.mraid.MraidAdRenderer;
import com.renlarix.sdk.rtb.ApiFramework;
import com.renlarix.sdk.rtb.MfxMediaType;
import com.renlarix.sdk.telemetry.TelemetrySdkActionFactory;
import com.renlarix.sdk.tracking.MfxEventTracker;
import com.renlarix.sdk.utils.PlacementUtil;
import com.renlarix.sdk.vast.VastAdRenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One ad's life: loads it through its placement's auction, preloads the winning markup in the
 * renderer of its type, shows it with the extended controller of the ad type, and reports to its
 * AdListener.
 */
public class AdController {

    public enum AdType {
        FLEX("flex"),
        PULLTAB("pulltab");

        private final String value;

        AdType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A failed load goes back to IDLE so loadAd can retry, while a runtime error before rendering
     * also leads to NOT_FILLED.
     */
    public enum AdState {
        IDLE,
        LOADING,
        LOADED,
        NOT_FILLED,
        RENDERED,
        CLOSED
    }

    /**
     * What an ad object hears from its controller.
     */
    public interface AdListener {
        void onAdLoaded() throws Throwable;

        void onAdNotFilled(int reason) throws Throwable;

        void onAdClosed() throws Throwable;

        void onAdRendered() throws Throwable;

        void onAdClicked() throws Throwable;

        void onAdExpired() throws Throwable;

        void onAdControllerUpdated(AdController adController) throws Throwable;

        void onAdError(AdError adError) throws Throwable;

        void onFullscreenChanged(boolean isFullscreen) throws Throwable;

        Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable;
    }

    /**
     * Public and read at each callback, so replacing it redirects every later callback from the
     * renderer and the cache monitor.
     */
    public AdListener adListener;
    public AdState adState = AdState.IDLE;
    /**
     * Set when the ad is shown and cleared on close and on destroy.
     */
    public Activity renderingActivity;
    public final String placementId;

    private final Context context;
    private final AdType adType;
    private final AdInstanceInfo adInstanceInfo;
    private final int adWidth;
    private final int adHeight;
    private final ObservableConfig observableConfig;
    private final AdLoadingConfig adLoadingConfig;
    private AdControllerAdRepository repository;
    private BaseAdRenderer<?> renderer;
    private Bid winningBid;
    private RtbCacheMonitor rtbCacheMonitor;
    /**
     * Never reset once set; the repository and renderer callbacks check it and return early.
     */
    private boolean destroyed;

    /**
     * @param context the Activity a pull-tab ad shows in, or any context for a flex ad
     * @param adWidth in dp, or -1 to fill the screen
     */
    public AdController(Context context, String placementId, AdType adType, AdInstanceInfo adInstanceInfo,
                        int adWidth, int adHeight, ObservableConfig observableConfig, AdListener adListener) throws Throwable {
        this.context = context;
        this.placementId = placementId;
        this.adType = adType;
        this.adInstanceInfo = adInstanceInfo;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.observableConfig = observableConfig;
        this.adListener = adListener;
        // Built once and shared by every load of this controller; lockSessionTestMode changes its
        // test mode in place.
        this.adLoadingConfig = new AdLoadingConfig(placementId, adWidth, adHeight, observableConfig, false, false);
    }

    /**
     * A fresh controller with the same placement, sizes and config but its own listener, state
     * IDLE, and no renderer or bid.
     */
    public AdController newInstance(AdListener adListener) throws Throwable {
        return new AdController(context, placementId, adType, adInstanceInfo, adWidth, adHeight, observableConfig, adListener);
    }

    public void loadAd() throws Throwable {
        // Does nothing while a load is in flight or a loaded ad waits to be shown. From IDLE,
        // NOT_FILLED, RENDERED or CLOSED it starts a new load; for example, loadAd after a no fill
        // starts a fresh auction.
        if (destroyed || adState == AdState.LOADING || adState == AdState.LOADED) {
            return;
        }
        adState = AdState.LOADING;
        // A new repository for each load, kept in the field so destroy can hand it to
        // AdService.cancel.
        repository = new AdControllerAdRepository(this, context.getApplicationContext(),
                adInstanceInfo.getTelemetryAgent(), adLoadingConfig);
        repository.loadAd(this::onAdResponse, this::onAdLoadError);
    }

    /**
     * Locks the ad's test mode for the load that starts.
     */
    public void lockSessionTestMode() {
        adLoadingConfig.setTestMode(PlacementUtil.isTestMode(observableConfig));
    }

    private void onAdResponse(AdRepositoryResponse response) {
        try {
            if (destroyed) {
                return;
            }
            if (response instanceof MfxRtbAdRepositoryResponse) {
                MfxRtbAdRepositoryResponse rtb = (MfxRtbAdRepositoryResponse) response;
                // An RTB response without a winner passes its own failure reason on to
                // onAdNotFilled.
                if (rtb.getWinningBid() == null) {
                    onNotFilled(rtb.getFailureReason());
                } else {
                    onBid(rtb.getWinningBid());
                }
            } else if (response instanceof MfxHttpAdRepositoryResponse) {
                String adm = ((MfxHttpAdRepositoryResponse) response).getAdm();
                if (adm == null) {
                    // Reason 1 is the code this class uses for every no fill it decides itself.
                    onNotFilled(1);
                } else {
                    // The markup alone decides the renderer: VAST markup goes to the VAST renderer
                    // and anything else to MRAID.
                    preload(adm, Utils.isVastAdm(adm) ? ComponentType.VAST_AD_RENDERER : ComponentType.MRAID_AD_RENDERER);
                }
            } else if (response instanceof BiddingAdRepositoryResponse
                    && ((BiddingAdRepositoryResponse) response).getWinningBid() != null) {
                onBid(((BiddingAdRepositoryResponse) response).getWinningBid());
            } else {
                // Also reached by a bidding response with no winning bid and by any other response
                // type.
                onNotFilled(1);
            }
        } catch (Throwable e) {
            // A thrown error is only logged as a load error; no listener callback is made from
            // here.
            StabilityHelper.logAdErrorException(this, e, observableConfig, AdError.AD_LOAD_ERROR);
        }
    }

    private void onBid(Bid bid) throws Throwable {
        // Stored before preloading so that the tracker, the cache-monitor check and
        // getWinningBidInfo can see it; an HTTP placement never sets it, so there it stays null.
        winningBid = bid;
        // VAST is tested first, so a bid that reports both types is rendered as VAST; a bid of
        // neither type is a no fill.
        if (bid.isVastType()) {
            preload(bid.getAdm(), ComponentType.VAST_AD_RENDERER);
        } else if (bid.isMraidType()) {
            preload(bid.getAdm(), ComponentType.MRAID_AD_RENDERER);
        } else {
            onNotFilled(1);
        }
    }

    private void preload(String adm, ComponentType componentType) throws Throwable {
        AdRendererComponent component = ComponentRegistrar.getComponent(componentType);
        // With no component registered for the type, the load ends in a no fill with reason 1.
        if (component == null) {
            RenlaRix.logError("No renderer for " + componentType + "; the ad can't be shown.");
            onNotFilled(1);
            return;
        }
        AdRendererConfig rendererConfig = new AdRendererConfig(adWidth, adHeight, false, observableConfig, getExtendedAdType());
        // The renderer gets the application context; the activity to draw in is given only later,
        // to render.
        renderer = component.createInstance(context.getApplicationContext(), rendererConfig, createRendererListener());
        // Events the renderer raises itself go through onAdLifecycleEvent with no extras; an
        // exception there is logged, not passed back into the renderer.
        renderer.setAdLifecycleListener(event -> {
            try {
                onAdLifecycleEvent(event, new HashMap<>());
            } catch (Throwable e) {
                StabilityHelper.logException(this, e);
            }
        });
        renderer.preload(adm);
    }

    private ExtendedAdType getExtendedAdType() {
        // Only the ad type decides this, so a flex ad is always reported as a VAST thumbnail, even
        // when its markup went to the MRAID renderer.
        return adType == AdType.PULLTAB ? MraidAdRenderer.MraidExtendedAdType.PULLTAB : VastAdRenderer.VastExtendedAdType.THUMBNAIL;
    }

    private void onNotFilled(int reason) throws Throwable {
        // The state changes before the listener call, so the listener already sees NOT_FILLED.
        adState = AdState.NOT_FILLED;
        adListener.onAdNotFilled(reason);
    }

    /**
     * Code -1 (an HTTP placement answered no markup) is no fill; every other code is a failed load.
     */
    private void onAdLoadError(Integer code) {
        try {
            if (destroyed) {
                return;
            }
            if (code == -1) {
                onNotFilled(code);
            } else {
                // Back to IDLE so a later loadAd is not blocked.
                adState = AdState.IDLE;
                adListener.onAdError(AdError.AD_LOAD_ERROR);
            }
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
    }

    private AdRendererListener createRendererListener() {
        return new AdRendererListener() {
            @Override
            public void onPreloadStatusChange(boolean isReady) throws Throwable {
                if (destroyed) {
                    return;
                }
                // A failed preload is reported as a load error and returns the ad to IDLE, not to
                // NOT_FILLED.
                if (!isReady) {
                    adState = AdState.IDLE;
                    adListener.onAdError(AdError.AD_LOAD_ERROR);
                    return;
                }
                // LOADED is set before onAdLoaded, so a listener that shows the ad from onAdLoaded
                // passes showFullscreenAd's LOADED check.
                adState = AdState.LOADED;
                onAdLifecycleEvent(BaseAdLifecycleEvent.AD_PRELOAD_COMPLETE, new HashMap<>());
                // Only RTB bids are watched for expiry; HTTP placements and other bids get no
                // monitor.
                if (winningBid instanceof RtbResponse.RtbBid) {
                    rtbCacheMonitor = new RtbCacheMonitor(AdController.this, createCacheMonitorListener());
                    rtbCacheMonitor.startMonitor();
                }
                adListener.onAdLoaded();
            }

            @Override
            public void onFullscreenChanged(boolean fullScreen) throws Throwable {
                adListener.onFullscreenChanged(fullScreen);
            }

            @Override
            public void onAdClicked(String url) throws Throwable {
                onAdLifecycleEvent(BaseAdLifecycleEvent.AD_CLICKED, new HashMap<>());
                adListener.onAdClicked();
            }

            @Override
            public void onAdClosed() throws Throwable {
                // CLOSED also tells destroy not to destroy the renderer a second time.
                adState = AdState.CLOSED;
                renderingActivity = null;
                adListener.onAdClosed();
            }

            /**
             * Before the ad shows, the failure means no ad; the ad object reports it by the state.
             */
            @Override
            public void onAdRuntimeError(RtbLossReason rtbLossReason) throws Throwable {
                RenlaRix.logError("Ad runtime error: " + rtbLossReason);
                // For example, an error after showFullscreenAd leaves the state RENDERED, while
                // one during preload turns LOADING into NOT_FILLED.
                if (adState != AdState.RENDERED) {
                    adState = AdState.NOT_FILLED;
                }
                adListener.onAdError(AdError.AD_RUNTIME_ERROR);
            }

            @Override
            public void onRendererError(String message) {
                RenlaRix.logError(message);
            }

            @Override
            public void onCreativeApiFrameworkChanged(ApiFramework apiFramework) {
                RenlaRix.logDebug("Creative API framework: " + apiFramework);
            }
        };
    }

    private RtbCacheMonitor.Listener createCacheMonitorListener() {
        return new RtbCacheMonitor.Listener() {
            @Override
            public void onRtbCacheExpired() {
                RenlaRix.logDebug("The loaded ad's bid has expired.");
            }

            @Override
            public void onAdExpired() throws Throwable {
                // Expiry reaches the listener only through the monitor, which exists only between
                // load and show.
                adListener.onAdExpired();
            }

            @Override
            public void onNewRtbRequested() {
            }

            @Override
            public void onNewAdFullyLoaded(AdController newAdController) throws Throwable {
                adListener.onAdControllerUpdated(newAdController);
            }

            @Override
            public void onNewAdLoadFailed() {
            }
        };
    }

    /**
     * Shows the loaded ad: a flex ad in the current activity, a pull-tab ad in its own.
     */
    public void showFullscreenAd() throws Throwable {
        // In any other state, for example before loading has finished, this silently does nothing.
        if (adState != AdState.LOADED) {
            return;
        }
        // A pull-tab ad built with an Activity draws there; a flex ad, or a pull-tab ad built with
        // another context, draws in the activity currently in front.
        Activity activity = adType == AdType.PULLTAB && context instanceof Activity
                ? (Activity) context : AppLifecycleHelper.getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("No activity to show the ad in");
        }
        // The monitor is stopped before rendering, so an ad already on screen no longer expires.
        if (rtbCacheMonitor != null) {
            rtbCacheMonitor.destroy();
            rtbCacheMonitor = null;
        }
        renderingActivity = activity;
        renderer.render(activity);
        // RENDERED is set only after render returns; if render throws, the state stays LOADED.
        adState = AdState.RENDERED;
        onAdLifecycleEvent(BaseAdLifecycleEvent.AD_RENDERED, new HashMap<>());
        adListener.onAdRendered();
    }

    /**
     * Only asks the renderer to close; CLOSED is set later, when the renderer calls onAdClosed.
     */
    public void closeFullscreenAd() throws Throwable {
        if (renderer != null) {
            renderer.close();
        }
    }

    /**
     * Reports the event to telemetry and, for the tracked ones, to the ad platform.
     */
    public void onAdLifecycleEvent(AdLifecycleEvent event, Map<String, String> extras) throws Throwable {
        adInstanceInfo.getTelemetryAgent().onAction(TelemetrySdkActionFactory.createAdLifecycleAction(
                String.valueOf(event), adInstanceInfo, extras.isEmpty() ? null : extras.toString()));
        // winningBid is null for an HTTP placement and before any bid, and the tracker is called
        // with it either way.
        MfxEventTracker.getInstance().sendEvent(event, winningBid, adType, getExtendedAdType());
    }

    public void destroy() throws Throwable {
        if (destroyed) {
            return;
        }
        // Set first so that callbacks arriving during the teardown below are ignored; a second
        // destroy returns at once.
        destroyed = true;
        if (rtbCacheMonitor != null) {
            rtbCacheMonitor.destroy();
            rtbCacheMonitor = null;
        }
        if (repository != null) {
            AdService.cancel(repository);
        }
        // A renderer that has already closed is left alone.
        if (renderer != null && adState != AdState.CLOSED) {
            renderer.destroy();
        }
        renderingActivity = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isAdLoaded() {
        return adState == AdState.LOADED;
    }

    public boolean isAdLoading() {
        return adState == AdState.LOADING;
    }

    public boolean isAdRendering() {
        return adState == AdState.RENDERED;
    }

    public Activity getRenderingActivity() {
        return renderingActivity;
    }

    public WinningBidInfo getWinningBidInfo() {
        // A new WinningBidInfo on each call; null until a bid has won, and always null for an HTTP
        // placement.
        return winningBid == null ? null : new WinningBidInfo(winningBid.getPrice(), winningBid.getWidth(), winningBid.getHeight());
    }

    public Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable {
        return adListener.getDefaultMfxMediaTypes();
    }
}
