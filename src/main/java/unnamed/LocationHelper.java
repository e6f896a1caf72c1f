/*
 * Returns the newest cached fix among enabled location providers, checking permission first; it
 * never asks for new updates.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

public final class LocationHelper {
    private LocationHelper() {
    }

    /**
     * The newest last known location of the enabled providers; null without a location
     * permission or a fix.
     */
    public static Location getLocation(Context context) {
        // Either fine or coarse permission is enough; null is returned only when both are denied.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        // Only enabled providers are listed; if none are enabled, the loop never runs and null is
        // returned.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // A fix wins only when it is strictly newer, so on equal times the first provider's
            // fix stays.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
