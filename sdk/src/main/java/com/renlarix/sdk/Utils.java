package com.renlarix.sdk;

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
}
