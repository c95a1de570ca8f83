package com.renlarix.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Utils {
    private static Handler handler;

    /**
     * One Handler on the main looper, shared by the whole SDK.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static int convertDpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int convertPxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The screen's width and height in pixels.
     */
    public static int[] getScreenSizeAsPixels(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
