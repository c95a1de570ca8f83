/*
 * Sends caught exceptions to telemetry under the sender's class name. The ad variants also notify
 * the ad error handler with the optional config. Any failure of that notification is swallowed, so
 * it does not reach the caller.
 */
package com.renlarix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.telemetry.Telemetry;
import com.renlarix.sdk.utils.AdErrorHelper;

public class StabilityHelper {
    public static void logAdRenderingException(@NonNull Object sender,
                                               @NonNull Throwable e,
                                               @Nullable ObservableConfig observableConfig) {
        // Telemetry is logged before the error handler runs, so the exception is recorded even if
        // the handler then fails.
        logException(sender.getClass(), e);
        try {
            AdErrorHelper.onAdRenderingError(observableConfig);
        } catch (Throwable e2) {
        }
    }

    public static void logAdErrorException(@NonNull Object sender,
                                           @NonNull Throwable e,
                                           @Nullable ObservableConfig observableConfig,
                                           @NonNull AdError adError) {
        logException(sender.getClass(), e);
        try {
            AdErrorHelper.onAdError(adError, observableConfig);
        } catch (Throwable e2) {
        }
    }

    /**
     * Logs under the runtime class of sender; for example, a FloatingContainer instance logs as
     * com.renlarix.sdk.ad.rendering.FloatingContainer.
     */
    public static void logException(@NonNull Object sender, @NonNull Throwable e) {
        logException(sender.getClass(), e);
    }

    public static void logException(@NonNull Class<?> senderClass, @NonNull Throwable e) {
        Telemetry.logException(senderClass.getName(), e);
    }
}
