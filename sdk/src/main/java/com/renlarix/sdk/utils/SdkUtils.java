/*
 * Splits an app key on underscores, parsing the first part as publisher id and the second as app
 * id, returning -1 on failure.
 */
package com.renlarix.sdk.utils;

import androidx.annotation.NonNull;

public class SdkUtils {
    public static int getPublisherIdFromAppKey(@NonNull final String appKey) {
        try {
            return Integer.parseInt(appKey.split("_")[0]);
        } catch (final Throwable ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    public static int getAppIdFromAppKey(@NonNull final String appKey) {
        try {
            // "12_34" yields 34; a key without "_" has no second part, so this returns -1.
            return Integer.parseInt(appKey.split("_")[1]);
        } catch (final Throwable ex) {
            ex.printStackTrace();
        }

        return -1;
    }
}
