/*
 * Tracks how long the current ad's RTB cache has lived and, when expired-ad reloading is enabled,
 * loads a replacement AdController before the cache runs out. startMonitor arms two main-thread
 * timers, expiration at 300000 ms and reload at 285000 ms. An activity lifecycle observer pauses
 * both timers when the rendering activity pauses, and resumeMonitor re-arms them with whatever
 * time is left. The replacement controller reports to its own listener. Its outcome reaches the
 * Listener either as onNewAdFullyLoaded, which hands over the new controller, or as onAdExpired
 * once no usable replacement remains.
 */
package com.renlarix.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.renlarix.sdk.rtb.MfxMediaType;

import java.util.Set;

public class RtbCacheMonitor {
    /**
     * Age in ms after which the RTB cache counts as expired; resumeMonitor uses it for the time
     * left and to judge whether a replacement loaded in the background is still fresh.
     */
    private static final long TIME_UNTIL_RTB_CACHE_EXPIRATION = 300000L;
    private static final long TIME_UNTIL_RTB_CACHE_EXPIRATION_DISPATCH = 300000L;
    /**
     * Reload begins 15000 ms (300000 − 285000) before expiry, so a replacement has time to arrive.
     */
    private static final long TIME_UNTIL_NEW_AD_RELOADING = 285000L;

    /**
     * Static counter shared by every instance; it only tags log lines with a per-monitor id.
     */
    private static int NEXT_ID = 1;
    private final String logPrefix = "[RtbCacheMonitor] ";

    //--------
    // REFS
    //--------
    private int id = 0;

    /**
     * The controller whose ad is watched; its rendering activity decides whether timers run.
     * Cleared by destroy.
     */
    private AdController adController;
    private Handler handler;
    /**
     * The replacement being loaded; created lazily by loadNewAd, kept across retry attempts, and
     * released to the Listener by onNewAdLoaded.
     */
    private AdController newAdController;

    //--------
    // STATE
    //--------
    private AdController.AdListener newAdControllerListener;
    private Listener listener;
    /**
     * LOADING while a replacement is in flight; once LOADED or FAILED, resumeMonitor re-arms
     * nothing.
     */
    private LoadState loadState = LoadState.IDLE;
    private MonitorState monitorState = MonitorState.IDLE;
    /**
     * Never reset, so across this monitor's lifetime onNewAdLoadFailed allows at most two load
     * attempts.
     */
    private int currentLoadAttempt = 0;
    private AppLifecycleHelper.ActivityLifecycleObserver activityLifecycleObserver;

    // Timestamps
    private long startedMonitorTimestamp;
    /**
     * Recorded even while paused, so resumeMonitor can check how old a background-loaded
     * replacement is.
     */
    private long loadedNewAdTimestamp;
    /**
     * Set when the expiration timer fires; a later final load failure then reports expiration at
     * once.
     */
    private boolean currentAdRtbExpired;

    //--------
    // TASKS
    //--------
    private Runnable loadNewAdTimer;
    /**
     * Each Runnable is created once in startMonitor, so handler.removeCallbacks can remove that
     * same instance.
     */
    private Runnable currentAdExpirationTimer;

    /**
     * The observer is registered 200 ms later through the same handler, so cancelMonitor's
     * removeCallbacksAndMessages can still drop that pending registration.
     */
    public RtbCacheMonitor(AdController adController, @NonNull Listener listener) throws Throwable {
        this.adController = adController;
        this.listener = listener;
        this.id = NEXT_ID++;
        logDebug("-- CREATED");
        this.handler = new Handler(Looper.getMainLooper());
        activityLifecycleObserver = createActivityLifecycleObserver();
        handler.postDelayed(() -> {
            try {
                AppLifecycleHelper.addActivityLifecycleObserver(activityLifecycleObserver);
            } catch (Throwable throwable) {
                StabilityHelper.logException(this, throwable);
            }
        }, 200);
    }


    /**
     * Acts only from IDLE; later calls while running or paused do nothing.
     */
    public void startMonitor() throws Throwable {
        if (monitorState != MonitorState.IDLE) return;
        logDebug("startMonitor");

        if (loadNewAdTimer == null)
            loadNewAdTimer = () -> {
                try {
                    loadNewAd();
                } catch (Throwable throwable) {
                    StabilityHelper.logException(this, throwable);
                }
            };

        if (currentAdExpirationTimer == null)
            currentAdExpirationTimer = () -> {
                try {
                    onCurrentAdRtbCacheExpired();
                } catch (Throwable throwable) {
                    StabilityHelper.logException(this, throwable);
                }
            };

        // Recorded even when starting paused, because resumeMonitor measures all remaining time
        // from this moment.
        startedMonitorTimestamp = System.currentTimeMillis();

        // With the rendering activity in the background, no timers are armed; the first matching
        // resume arms them.
        if (AppLifecycleHelper.isActivityInForeground(adController.getRenderingActivity())) {
            monitorState = MonitorState.RUNNING;
            startRtbExpirationTimer(TIME_UNTIL_RTB_CACHE_EXPIRATION_DISPATCH);
            startLoadNewAdTimer(TIME_UNTIL_NEW_AD_RELOADING);
        } else {
            logDebug("activity is not in foreground, pause monitor.");
            monitorState = MonitorState.PAUSED;
        }
    }

    /**
     * Leaves monitorState unchanged; resumeMonitor still refuses to run because the timestamp is
     * now 0.
     */
    public void cancelMonitor() throws Throwable {
        logDebug("cancelMonitor");
        AppLifecycleHelper.removeActivityLifecycleObserver(activityLifecycleObserver);
        // Also drops the observer registration if its 200 ms delay has not passed yet.
        handler.removeCallbacksAndMessages(null);
        startedMonitorTimestamp = 0;
        cancelLoadNewAdTimer();
        cancelRtbExpirationTimer();
    }

    /**
     * Only a running monitor pauses; elapsed time keeps counting, since resume computes from the
     * start timestamp.
     */
    private void pauseMonitor() throws Throwable {
        if (monitorState != MonitorState.RUNNING) return;
        monitorState = MonitorState.PAUSED;
        logDebug("pauseMonitor");

        cancelLoadNewAdTimer();
        cancelRtbExpirationTimer();
    }

    private void resumeMonitor() throws Throwable {
        logDebug("resumeMonitor");
        if (monitorState != MonitorState.PAUSED) return;

        if (loadState == LoadState.FAILED || loadState == LoadState.LOADED) return;

        // Zero means never started or already cancelled.
        if (startedMonitorTimestamp == 0) {
            logDebug("can't resume monitor. was not started earlier.");
            return;
        }

        // New Ad was loaded in the meantime in background...
        if (newAdController != null && newAdController.adState == AdController.AdState.LOADED) {
            logDebug("New Ad was loaded in the meantime in background. Don't resume timers and dispatch ad readiness.");
            // Example: loaded 100000 ms ago is under 300000, so it is handed over; at 310000 ms it
            // is stale, loading is marked FAILED and expiration is reported.
            long newAdRtbCacheAge = System.currentTimeMillis() - loadedNewAdTimestamp;
            if (newAdRtbCacheAge < TIME_UNTIL_RTB_CACHE_EXPIRATION) {
                logDebug("new Ad Controller still has valid RTB cache. Update AdController with it.");
                onNewAdLoaded();
            } else {
                logDebug("new Ad Controller doesn't have valid RTB cache. Report Ad Expiration.");
                loadState = LoadState.FAILED;
                expireCurrentAd();
            }
            return;
        }

        monitorState = MonitorState.RUNNING;

        long now = System.currentTimeMillis();

        // Example: resumed 200000 ms after start leaves 100000 ms of cache and 85000 ms until
        // reload; resumed after 290000 ms leaves 10000 ms of cache, and the reload, now −5000,
        // runs immediately.
        long currentAdRtbCacheLeft = TIME_UNTIL_RTB_CACHE_EXPIRATION - (now - startedMonitorTimestamp);
        long timeUntilNewAdReloadingLeft = TIME_UNTIL_NEW_AD_RELOADING - (now - startedMonitorTimestamp);

        if (currentAdRtbCacheLeft > 0) {
            monitorState = MonitorState.RUNNING;
            startRtbExpirationTimer(currentAdRtbCacheLeft);
        } else {
            // Time already passed, so expiration is handled right now on the main thread.
            currentAdExpirationTimer.run();
        }

        // A reload already under way goes on; starting another would count a second attempt.
        if (RenlaRixSettings.isExpiredAdReloading() && loadState != LoadState.LOADING) {
            if (timeUntilNewAdReloadingLeft > 0) {
                monitorState = MonitorState.RUNNING;
                startLoadNewAdTimer(timeUntilNewAdReloadingLeft);
            } else {
                loadNewAdTimer.run();
            }
        }
    }

    private void cancelLoadNewAdTimer() throws Throwable {
        logDebug("cancelLoadNewAdTimer");
        handler.removeCallbacks(loadNewAdTimer);
    }

    private void cancelRtbExpirationTimer() throws Throwable {
        logDebug("cancelRtbExpirationTimer");
        handler.removeCallbacks(currentAdExpirationTimer);
    }

    private void startLoadNewAdTimer(long delay) throws Throwable {
        // The reload timer is armed only while expired-ad reloading is enabled.
        if (!RenlaRixSettings.isExpiredAdReloading()) return;
        logDebug("startLoadNewAdTimer [delay: " + delay + "]");
        handler.postDelayed(loadNewAdTimer, delay);
    }

    private void startRtbExpirationTimer(long delay) throws Throwable {
        logDebug("startRtbExpirationTimer [delay: " + delay + "]");
        handler.postDelayed(currentAdExpirationTimer, delay);
    }

    /**
     * Always notifies the Listener; reports expiration now only when reloading is disabled or the
     * replacement already failed. Otherwise the running or pending load settles the outcome.
     */
    private void onCurrentAdRtbCacheExpired() throws Throwable {
        logDebug("onCurrentAdRtbCacheExpired");
        currentAdRtbExpired = true;

        listener.onRtbCacheExpired();

        if (!RenlaRixSettings.isExpiredAdReloading()) {
            logDebug("The auto RTB cache reloading is disabled. " +
                    "Dispatch ad expiration signal. " +
                    "Call the RenlaRixSettings.setExpiredAdReloading(true) " +
                    "to enable the The auto RTB cache reloading. ");
            loadState = LoadState.FAILED;
        }

        if (loadState == LoadState.FAILED) expireCurrentAd();
    }

    private void loadNewAd() throws Throwable {
        logDebug("loadNewAd");
        if (!RenlaRixSettings.isExpiredAdReloading()) {
            logDebug("The auto RTB cache reloading is disabled. " +
                    "Can't load new ad. " +
                    "Call the RenlaRixSettings.setExpiredAdReloading(true) " +
                    "to enable the The auto RTB cache reloading. ");
            return;
        }
        loadState = LoadState.LOADING;
        // Reused across retries, so only the first attempt creates a controller from the current
        // one.
        if (newAdController == null) {
            newAdControllerListener = createNewAdControllerListener();
            newAdController = adController.newInstance(newAdControllerListener);
        }
        tryToLoadNextAd();
    }

    private void tryToLoadNextAd() throws Throwable {
        // Counted before the request; onNewAdLoadFailed reads this count to decide on a retry.
        currentLoadAttempt++;
        logDebug("tryToLoadNextAd [attempt: " + currentLoadAttempt + "]");
        listener.onNewRtbRequested();
        newAdController.loadAd();
    }

    private void expireCurrentAd() throws Throwable {
        logDebug("expireCurrentAd");
        listener.onAdExpired();
    }

    private AppLifecycleHelper.ActivityLifecycleObserver createActivityLifecycleObserver() {
        return new AppLifecycleHelper.ActivityLifecycleObserver() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                try {
                    if (adController == null) return;
                    if (adController.getRenderingActivity() != activity &&
                            adController.getRenderingActivity() != null) {
                        return;
                    }
                    resumeMonitor();
                } catch (Throwable throwable) {
                    StabilityHelper.logException(this, throwable);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                try {
                    if (adController == null) return;
                    if (AppLifecycleHelper.getCurrentActivity() != null &&
                            adController.getRenderingActivity() != activity) {
                        return;
                    }
                    pauseMonitor();
                } catch (Throwable throwable) {
                    StabilityHelper.logException(this, throwable);
                }
            }
        };
    }

    /**
     * Only load outcomes of the replacement matter here; display events are ignored, and media
     * types come from the current controller.
     */
    private AdController.AdListener createNewAdControllerListener() {
        return new AdController.AdListener() {
            @Override
            public void onAdLoaded() throws Throwable {
                logDebug("onAdLoaded");
                loadedNewAdTimestamp = System.currentTimeMillis();

                // While paused the loaded replacement is held back; resumeMonitor hands it over
                // after checking its age.
                if (monitorState == MonitorState.PAUSED) return;

                // A replacement is ready, so the current ad's expiration timer no longer needs to
                // fire.
                cancelRtbExpirationTimer();

                onNewAdLoaded();
            }

            @Override
            public void onAdNotFilled(int reason) throws Throwable {
                logDebug("onAdNotFilled [reason: " + reason + "]");
                onNewAdLoadFailed(reason);
            }

            @Override
            public void onAdClosed() throws Throwable {

            }

            @Override
            public void onAdRendered() throws Throwable {

            }

            @Override
            public void onAdClicked() throws Throwable {

            }

            @Override
            public void onAdExpired() throws Throwable {

            }

            @Override
            public void onAdControllerUpdated(AdController newAdController) throws Throwable {

            }

            @Override
            public void onAdError(AdError adError) throws Throwable {
                logDebug("onAdError");
                // Any error counts as failure reason 2, which is retryable.
                onNewAdLoadFailed(2);
            }

            @Override
            public void onFullscreenChanged(boolean isFullscreen) throws Throwable {

            }

            @Override
            public Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable {
                return adController.getDefaultMfxMediaTypes();
            }
        };
    }

    /**
     * References are cleared before the callback, so this monitor no longer destroys the
     * controller it hands over.
     */
    private void onNewAdLoaded() throws Throwable {
        logDebug("onNewAdLoaded");
        loadState = LoadState.LOADED;
        AdController adControllerToReturn = newAdController;
        newAdController = null;
        newAdControllerListener = null;
        listener.onNewAdFullyLoaded(adControllerToReturn);
    }

    private void onNewAdLoadFailed(int reason) throws Throwable {
        logDebug("onNewAdLoadFailed [reason: " + reason + "]");
        // Failures arriving after loading already ended, for example a second callback for the
        // same request, are ignored.
        if (loadState != LoadState.LOADING) return;

        listener.onNewAdLoadFailed();

        // Reason 1 is never retried; other failures get at most two attempts in total.
        boolean canTryLoadAdAgain = (
                reason != 1 &&
                        currentLoadAttempt < 2);

        // Example: the first failure at attempt 1 retries; the failure at attempt 2 marks FAILED.
        if (canTryLoadAdAgain) {
            tryToLoadNextAd();
        } else {
            loadState = LoadState.FAILED;
            // If the current ad has not expired yet, the expiration timer later sees FAILED and
            // reports it then.
            if (currentAdRtbExpired) expireCurrentAd();
        }
    }

    public void destroy() throws Throwable {
        // Repeated destroy calls do nothing.
        if (monitorState == MonitorState.DESTROYED) return;
        cancelMonitor();
        logDebug("destroy");
        monitorState = MonitorState.DESTROYED;
        // Only a replacement not yet handed over is destroyed; the current controller is merely
        // dropped.
        if (newAdController != null) {
            newAdController.destroy();
            newAdControllerListener = null;
        }
        adController = null;
    }

    private void logDebug(String msg) {
        RenlaRix.logDebug(logPrefix + id + "::" + msg);
    }

    private enum MonitorState {IDLE, RUNNING, PAUSED, DESTROYED}

    private enum LoadState {IDLE, LOADING, LOADED, FAILED}

    /**
     * Callbacks run on the main thread, from the handler timers or the replacement controller's
     * listener.
     */
    public interface Listener {
        void onRtbCacheExpired() throws Throwable;

        void onAdExpired() throws Throwable;

        void onNewRtbRequested() throws Throwable;

        void onNewAdFullyLoaded(AdController newAdController) throws Throwable;

        void onNewAdLoadFailed() throws Throwable;
    }
}
