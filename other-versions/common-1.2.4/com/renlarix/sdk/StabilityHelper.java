/*
 * Sends SDK exceptions and ad-instance events to ExceptionHandler as telemetry. initialize records
 * the SDK release, module version and host app identity, but only on its first call. The log
 * methods capture exceptions tagged with a class name, and the breadcrumb methods add each ad
 * instance's telemetry extras to an "ad" breadcrumb. A static enabled flag, cleared only by
 * disable, switches logException from capturing to rethrowing. The breadcrumb and ad-error paths
 * catch their own exceptions, so telemetry failures do not reach their callers.
 */
package com.renlarix.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.telemetry.ExceptionHandler;
import com.renlarix.sdk.utils.AdErrorHelper;

import java.util.HashMap;
import java.util.Map;

public class StabilityHelper {
    /**
     * Read by logException on every call; it starts true and only disable changes it, and nothing
     * shown sets it back.
     */
    private static boolean enabled = true;
    /**
     * Guards initialize so registration runs on the first call only.
     */
    private static boolean initialized = false;

    public static void initialize(@NonNull Context context,
                                  @NonNull String renlaRixSdkVersion) {

        if (initialized) {
            return;
        }
        // Set before the try, so a first call that fails partway, for example when getPackageInfo
        // throws, still counts as done and later calls do not retry; variables registered before
        // the failure stay registered.
        initialized = true;

        try {
            ExceptionHandler.setReleaseVersion(renlaRixSdkVersion);
            ExceptionHandler.registerModule("com.renlarix.sdk.common", "1.2.4");
            String packageName = context.getApplicationContext().getPackageName();
            ExceptionHandler.registerVariable("app.bundle", packageName);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            ExceptionHandler.registerVariable("app.versionName", packageInfo.versionName);
            // String concatenation turns the int version code into text, for example 42 becomes
            // "42".
            ExceptionHandler.registerVariable("app.versionCode", "" + packageInfo.versionCode);
        } catch (Exception ignore) {
        }
    }

    /**
     * Reports under the class of object rather than object itself, and the finally block still
     * notifies AdErrorHelper of the rendering error when logging throws.
     */
    public static void logAdRenderingException(@NonNull Object object,
                                               @NonNull Exception exception,
                                               @Nullable ObservableConfig observableConfig) {
        try {
            // If logException throws because capture is disabled, the error is still reported
            // before the catch below swallows the throw.
            try {
                logException(object.getClass(), exception);
            } finally {
                AdErrorHelper.onAdRenderingError(observableConfig);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Same pattern as the rendering variant, but the given adError is passed on to AdErrorHelper.
     */
    public static void logAdErrorException(@NonNull Object object,
                                           @NonNull Exception exception,
                                           @Nullable ObservableConfig observableConfig,
                                           @NonNull AdError adError) {
        try {
            try {
                logException(object.getClass(), exception);
            } finally {
                AdErrorHelper.onAdError(adError, observableConfig);
            }
        } catch (Exception ignore) {
        }
    }

    public static void logException(@NonNull Object object,
                                    @NonNull Exception exception) {
        // Uses the runtime class, so an instance of a subclass is reported under the subclass
        // name.
        logException(object.getClass(), exception);
    }

    public static void logException(@NonNull Class<?> clazz,
                                    @NonNull Exception exception) {
        if (enabled) {
            try {
                // The class name travels with the exception to identify which component caught it.
                ExceptionHandler.captureException(exception, clazz.getName());
            } catch (Exception inner) {
                // When capture itself fails, only the original exception's stack trace is printed;
                // inner is neither logged nor rethrown.
                Log.e("RenlaRix SDK", "Exception caught by " + clazz.getName());
                exception.printStackTrace();
            }
        } else {
            // When disabled, the exception is rethrown wrapped in a RuntimeException. The ad-error
            // helpers still report the ad error and then catch it, so it escapes only from direct
            // logException calls.
            throw new RuntimeException(exception);
        }
    }

    static void logAdInstanceSetTestMode(@NonNull AdInstanceInfo adInstanceInfo,
                                         boolean testMode) {
        final Map<String, String> customExtras = new HashMap<>();
        // The boolean is stored as the string "true" or "false" because the extras map holds only
        // strings.
        customExtras.put("testMode", testMode ? "true" : "false");
        logAdInstanceRequestCallBreadcrumb("Ad instance setTestMode", adInstanceInfo, customExtras);
    }

    static void logAdInstanceSetMuted(@NonNull AdInstanceInfo adInstanceInfo,
                                      boolean muted) {
        final Map<String, String> customExtras = new HashMap<>();
        customExtras.put("muted", muted ? "true" : "false");
        logAdInstanceRequestCallBreadcrumb("Ad instance setMuted", adInstanceInfo, customExtras);
    }

    static void logAdInstanceCreated(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance created", adInstanceInfo);
    }

    static void logAdInstanceDestroyed(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance destroyed", adInstanceInfo);
    }

    static void logAdLoadRequest(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance loadAd() called", adInstanceInfo);
    }

    static void logAdShowRequest(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance showAd() called", adInstanceInfo);
    }

    private static void logAdInstanceRequestCallBreadcrumb(@NonNull String message,
                                                           @NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb(message, adInstanceInfo, null);
    }

    /**
     * A non-null customExtras is filled in place rather than copied; the callers shown build a
     * fresh map each time.
     */
    private static void logAdInstanceRequestCallBreadcrumb(
            @NonNull String message,
            @NonNull AdInstanceInfo adInstanceInfo,
            @Nullable Map<String, String> customExtras) {
        try {
            Map<String, String> extras = customExtras;
            // A null map means there are no custom extras; a new map is created so
            // fillTelemetryExtras always has a target.
            if (extras == null) {
                extras = new HashMap<>();
            }
            adInstanceInfo.fillTelemetryExtras(extras);
            ExceptionHandler.logBreadcrumb("ad", message, extras);
        } catch (Exception ignore) {
        }
    }

    static void logAdInstanceLifecycleEvent(@NonNull AdInstanceInfo adInstanceInfo, @NonNull String event) {
        logAdInstanceLifecycleEvent(adInstanceInfo, event, null);
    }

    static void logAdInstanceLifecycleEvent(@NonNull AdInstanceInfo adInstanceInfo, @NonNull String event, @Nullable String reason) {
        try {
            Map<String, String> extras = new HashMap<>();
            adInstanceInfo.fillTelemetryExtras(extras);
            // Put after fillTelemetryExtras, so event and reason replace any same-named keys it
            // wrote.
            extras.put("event", event);
            // When reason is absent, the key is left out rather than stored as null; the
            // two-argument overload takes this path.
            if (reason != null) {
                extras.put("reason", reason);
            }
            ExceptionHandler.logBreadcrumb("ad", "Ad instance lifecycle event callbacks", extras);
        } catch (Exception ignore) {
        }
    }
    /**
     * Only logException reads the flag; initialize and the breadcrumb methods keep reporting as
     * before.
     */
    public static void disable() {
        enabled = false;
    }
}
