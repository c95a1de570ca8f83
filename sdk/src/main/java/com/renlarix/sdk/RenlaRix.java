/*
 * Initializes the SDK from an app key. It reads the publisher and app ids from the key, records
 * app, device and advertising-id facts in RenlaRixSettings, and fetches the SDK config over HTTP.
 * A parsed config fills the placement map and starts telemetry, event tracking, OMID, the identity
 * service and the renderer components. Only then is the SDK marked initialized, the app told, and
 * the ad loads queued before init posted. getPlacement, the privacy preferences, the version and
 * the log helpers serve the rest of the SDK.
 */
package com.renlarix.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebSettings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlarix.sdk.component.MraidAdRendererComponent;
import com.renlarix.sdk.component.VastAdRendererComponent;
import com.renlarix.sdk.concurrency.HelpersKt;
import com.renlarix.sdk.http.HttpErrorResponse;
import com.renlarix.sdk.http.HttpStatusCodeToLogMsgKt;
import com.renlarix.sdk.http.NetworkErrorStatusCode;
import com.renlarix.sdk.identity.BaseProvider;
import com.renlarix.sdk.identity.ExtendedUserIdService;
import com.renlarix.sdk.identity.IdentifierUpdateSignal;
import com.renlarix.sdk.identity.impl.FabrickProvider;
import com.renlarix.sdk.identity.impl.LiveRampIdProvider;
import com.renlarix.sdk.internal.BasePlacement;
import com.renlarix.sdk.internal.PlacementFactory;
import com.renlarix.sdk.internal.UnknownPlacement;
import com.renlarix.sdk.network.HttpRequestQueue;
import com.renlarix.sdk.omid.OmidService;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;
import com.renlarix.sdk.telemetry.TelemetryUploader;
import com.renlarix.sdk.tracking.MfxEventTracker;
import com.renlarix.sdk.utils.SdkUtils;
import com.renlarix.sdk.utils.SharedPrefsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point: init, with the app key from the dashboard, before loading ads.
 */
public class RenlaRix {
    private static final String TAG = "RenlaRix";
    /**
     * The config request gets a single try of 5000 ms, because the retry policy below allows 0
     * retries with a backoff multiplier of 1.
     */
    static final int INIT_TIMEOUT_MS = 5000;

    /**
     * Tells the app how init ended.
     */
    public interface SdkInitListener {
        void onInitSuccess();

        void onInitError(HttpErrorResponse error);
    }

    private static RenlaRixPrivacyPreferences privacyPreferences = new RenlaRixPrivacyPreferences();
    /**
     * Refilled from each config that parses, keyed by placement id, and read by getPlacement.
     */
    private static final Map<String, BasePlacement> placements = new HashMap<>();
    private static final List<Runnable> queuedAdLoadRequests = new ArrayList<>();
    /**
     * Set only after the whole config is applied and never reset. It switches getPlacement from
     * null to UnknownPlacement for unknown ids.
     */
    private static boolean initialized;

    /**
     * Asks the ad platform for this app's config ("pub_app" key), then starts the SDK and runs
     * the ad loads asked for before. A bad key or a failed request ends with onInitError.
     */
    public static void init(Context context, String appKey, SdkInitListener listener) {
        // Only the application context is kept, and it is cast to Application for the lifecycle
        // helper.
        Context appContext = context.getApplicationContext();
        int publisherId = SdkUtils.getPublisherIdFromAppKey(appKey);
        int appId = SdkUtils.getAppIdFromAppKey(appKey);
        // A key that yields -1 for either id fails init with status 0, and no request is sent.
        if (publisherId == -1 || appId == -1) {
            onInitFailed(listener, 0);
            return;
        }
        // Context, lifecycle tracking and app and device facts are set before the request, so they
        // are in place when the response is handled.
        SharedPrefsKt.setSdkApplicationContext(appContext);
        AppLifecycleHelper.start((Application) appContext);
        readAppAndDevice(appContext);
        // For example, publisher 12 and app 34 give the config URL with pub_id=12, app_id=34, the
        // package name as bundle, and the SDK version as sdk_ver.
        String url = Uri.parse(RenlaRixSettings.getSdkConfigUrl()).buildUpon()
                .appendQueryParameter("pub_id", String.valueOf(publisherId))
                .appendQueryParameter("app_id", String.valueOf(appId))
                .appendQueryParameter("bundle", appContext.getPackageName())
                .appendQueryParameter("sdk_ver", getSdkVersion())
                .build().toString();
        // A response goes to onConfigReceived; any Volley error is turned into a status code for
        // onInitError.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> onConfigReceived(appContext, publisherId, response, listener),
                error -> onInitFailed(listener, statusCodeOf(error)));
        // Caching is off, so every init fetches a fresh config.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(INIT_TIMEOUT_MS, 0, 1f));
        // The advertising id is read first, so that the loads after init have it.
        HelpersKt.safelyRunOnBgThread(() -> {
            readAdvertisingId(appContext);
            HttpRequestQueue.getInstance(appContext).addToRequestQueue(request);
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Reads the device's advertising id and its limit-ad-tracking flag from Google Play services,
     * when the app ships them. Without them, or when they fail, the id is "" (none).
     */
    private static void readAdvertisingId(Context appContext) {
        String advertisingId = "";
        boolean limitAdTracking = false;
        try {
            // Called through reflection, so the SDK runs without Play services. A missing class or
            // method lands in the catch.
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, appContext);
            limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            advertisingId = id != null ? id : "";
        } catch (Throwable e) {
            logDebug("No advertising id: " + e);
        }
        // Both setters run even after a failure, so each init signals the identity service with
        // current values: an empty id and tracking not limited.
        RenlaRixSettings.setLimitTrackingEnabled(limitAdTracking);
        RenlaRixSettings.setAdvertisingId(advertisingId);
    }

    private static void readAppAndDevice(Context appContext) {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            RenlaRixSettings.setAppVersionName(packageInfo.versionName);
            RenlaRixSettings.setAppName(String.valueOf(appContext.getApplicationInfo().loadLabel(appContext.getPackageManager())));
            RenlaRixSettings.setUserAgent(WebSettings.getDefaultUserAgent(appContext));
            // The device counts as a tablet if its smallest width is at least 600 dp or its screen
            // layout is LARGE or bigger. For example, a 411 dp phone with a NORMAL layout is not.
            RenlaRixSettings.setTabletDevice(appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600
                    || (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        } catch (Throwable e) {
            // One failing read skips the settings after it, and init goes on regardless.
            StabilityHelper.logException(RenlaRix.class, e);
        }
    }

    /**
     * No connection and timeout map to the SDK's own codes. Other errors use the HTTP status, or 0
     * when there was no response.
     */
    private static int statusCodeOf(VolleyError error) {
        if (error instanceof NoConnectionError) {
            return NetworkErrorStatusCode.connectionIssueStatusCode;
        }
        if (error instanceof TimeoutError) {
            return NetworkErrorStatusCode.timeoutStatusCode;
        }
        return error.networkResponse != null ? error.networkResponse.statusCode : 0;
    }

    private static void onInitFailed(SdkInitListener listener, int statusCode) {
        // The message comes from the status code, so 0, the network codes and HTTP codes each log
        // their own text.
        HttpErrorResponse error = new HttpErrorResponse(statusCode, HttpStatusCodeToLogMsgKt.sdkInitHttpStatusCodeToLogMsg(statusCode));
        logError(error.getErrorMessage());
        // The listener may be null; the failure is then only logged.
        if (listener != null) {
            listener.onInitError(error);
        }
    }

    private static void onConfigReceived(Context appContext, int publisherId, String response, SdkInitListener listener) {
        try {
            // getJSONArray throws when "placements" is missing, which fails init. Entries for
            // which the factory returns null are skipped.
            JSONObject config = new JSONObject(response);
            JSONArray placementsJson = config.getJSONArray("placements");
            // Cleared before refilling, so a second init replaces the set instead of merging it.
            placements.clear();
            for (int i = 0; i < placementsJson.length(); i++) {
                BasePlacement placement = PlacementFactory.createPlacementFromJson(String.valueOf(publisherId), placementsJson.getJSONObject(i));
                if (placement != null) {
                    placements.put(placement.getId(), placement);
                }
            }
            RenlaRixSettings.setDeviceIp(config.optString("ip", ""));
            String telemetryUrl = config.optString("telemetry_url");
            // A missing or empty telemetry_url means no uploader is started.
            if (!telemetryUrl.isEmpty()) {
                TelemetryUploader.start(appContext, telemetryUrl);
            }
            MfxEventTracker.getInstance().init(appContext);
            OmidService.activate(appContext);
            // The identity service starts with the providers the config lists and then gets the
            // SDK_INIT signal.
            ExtendedUserIdService.start(appContext, identityProviders(appContext, config.optJSONObject("identity")));
            ExtendedUserIdService.onSignal(IdentifierUpdateSignal.SDK_INIT);
            MraidAdRendererComponent.register();
            VastAdRendererComponent.register();
        } catch (Throwable e) {
            StabilityHelper.logException(RenlaRix.class, e);
            // A config that does not parse, or any start step that throws, ends init with
            // onInitError and status 200. This happens before initialized is set, so the queued
            // loads stay queued.
            onInitFailed(listener, 200);
            return;
        }
        // Reached only after every step above has succeeded.
        initialized = true;
        logDebug("SDK initialized with " + placements.size() + " placements");
        if (listener != null) {
            listener.onInitSuccess();
        }
        // Each queued load is posted to the handler in queue order, after the app has heard
        // onInitSuccess.
        for (Runnable request : queuedAdLoadRequests) {
            Utils.getHandler().post(request);
        }
        queuedAdLoadRequests.clear();
    }

    /**
     * The identity providers the config names, each with its key.
     */
    private static List<BaseProvider> identityProviders(Context appContext, JSONObject identity) {
        // With no identity object the list is empty. A provider appears only when its object is
        // present, and a key missing inside it gives optString's default.
        List<BaseProvider> providers = new ArrayList<>();
        if (identity == null) {
            return providers;
        }
        JSONObject fabrick = identity.optJSONObject("fabrick");
        if (fabrick != null) {
            providers.add(new FabrickProvider(appContext, RenlaRix::onIdentifierUpdated, fabrick.optString("api_key")));
        }
        JSONObject liveRamp = identity.optJSONObject("liveramp");
        if (liveRamp != null) {
            providers.add(new LiveRampIdProvider(appContext, RenlaRix::onIdentifierUpdated, liveRamp.optString("placement_id")));
        }
        return providers;
    }

    /**
     * Returns Unit to fit the Kotlin function type the providers take, and only logs.
     */
    private static kotlin.Unit onIdentifierUpdated(Object provider) {
        logDebug("Extended user id updated: " + provider);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Null before init. After it, an id the config does not name is an UnknownPlacement, whose
     * load fails.
     */
    public static BasePlacement getPlacement(String placementId) throws Throwable {
        // For example, an id "abc" absent from the config gives null before init and
        // UnknownPlacement("abc") after it.
        BasePlacement placement = placements.get(placementId);
        return placement == null && initialized ? new UnknownPlacement(placementId) : placement;
    }

    /**
     * Keeps an ad load asked for before init, to run after it.
     */
    public static void queueAdLoadRequest(String placementId, Runnable adLoadRequest) {
        // The list is cleared only by a successful init, so loads queued while init keeps failing
        // wait for a later one.
        queuedAdLoadRequests.add(adLoadRequest);
    }

    /**
     * Never null: without preferences from the app, empty ones.
     */
    public static RenlaRixPrivacyPreferences getPrivacyPreferences() {
        return privacyPreferences;
    }

    public static void setPrivacyPreferences(RenlaRixPrivacyPreferences privacyPreferences) {
        // Null resets the preferences to empty ones. Every call, even with the same object, sends
        // PRIVACY_PREFS_CHANGED.
        RenlaRix.privacyPreferences = privacyPreferences != null ? privacyPreferences : new RenlaRixPrivacyPreferences();
        ExtendedUserIdService.onSignal(IdentifierUpdateSignal.PRIVACY_PREFS_CHANGED);
    }

    public static String getSdkVersion() {
        return com.renlarix.sdk.common.BuildConfig.LIBRARY_VERSION;
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
