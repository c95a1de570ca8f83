/*
 * Returns the newest last-known location across the enabled location providers. It returns null
 * when the app holds neither the fine nor the coarse location permission.
 */
package com.renlarix.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, when the app holds a location permission.
 */
public class LocationService {

    public static Location getLastKnownLocation(Context context) {
        // Either permission is enough; only when both are denied does it return null.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Only enabled providers are listed. The fix with the larger getTime wins, so one at 5000
        // beats one at 3000; on a tie the earlier provider stays. The result is null when no
        // provider has a fix.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
