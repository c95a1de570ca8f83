/*
 * Stand-in for the OM SDK (Open Measurement) that the SDK's OMID bridges call. The real library is
 * not served by a package registry; this keeps its calls working inside the app: activation state,
 * sessions and their friendly obstructions. It measures nothing and reports to no verifier.
 */
package com.iab.omid.library.renlarix;

import android.content.Context;

public final class Omid {
    private static boolean active;

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
