/*
 * Shared helpers for the SDK. They cover the single main-looper handler, dp and pixel conversion
 * by display density, screen size from a context's or the system's display metrics, and sorting ad
 * markup into VAST or MRAID by its opening tag.
 */
package com.renlarix.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.util.UUID;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Matches only at the very start of the markup: optional whitespace, an optional XML
     * declaration, then "<VAST" followed by whitespace or '>', ignoring case. So "<vast
     * version=...>" matches, but "<VASTX>" or a VAST tag further in does not.
     */
    private static final Pattern VAST_START =
            Pattern.compile("^\\s*(<\\?xml[^>]*>\\s*)?<VAST[\\s>]", Pattern.CASE_INSENSITIVE);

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
        // Rounds rather than truncates. Example: 16 dp at density 2.75 gives exactly 44 px, and 15
        // dp gives 41.25, which becomes 41 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int convertPxToDp(Context context, int px) {
        // Example: 100 px at density 3 is 33.3, so 33 dp, which converts back to 99 px; a round
        // trip can drift by a pixel.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The screen's width and height in pixels.
     */
    public static int[] getScreenSizeAsPixels(Context context) {
        return screenSize(context.getResources().getDisplayMetrics());
    }

    /**
     * The screen's width and height in pixels, without a context.
     */
    public static int[] getDeviceScreenSize() {
        return screenSize(Resources.getSystem().getDisplayMetrics());
    }

    private static int[] screenSize(DisplayMetrics metrics) {
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Whether the markup is a VAST document.
     */
    public static boolean isVastAdm(String adm) {
        return VAST_START.matcher(adm).find();
    }

    /**
     * Whether the markup is for the MRAID renderer: any markup that is not VAST.
     */
    public static boolean isMraidAdm(String adm) {
        // Blank markup fails both checks. Any non-blank markup is exactly one of VAST or MRAID.
        return !adm.trim().isEmpty() && !isVastAdm(adm);
    }

    public static String getUniqueId() {
        // Each call returns a new random UUID string; nothing is stored.
        return UUID.randomUUID().toString();
    }
}
