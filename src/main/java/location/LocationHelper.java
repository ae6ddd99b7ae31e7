/*
 * Gets one location fix and hands it to the callback as latitude and longitude. setCallback and
 * start must be called before fetchLocation, which uses both without checks. fetchLocation picks
 * GPS, or network when GPS is off, and reports the last known fix when there is one. Otherwise it
 * registers a listener that removes itself after the first update. A missing provider or
 * permission is reported as disabled and remembered, so handlePermissions and onActivityResult can
 * retry after the user acts.
 */
package location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Takes one location fix and reports it as "latitude,longitude".
 */
public class LocationHelper {

    public interface LocationCallback {
        void onLocationReceived(String coordinates);

        void onLocationDisabled();

        void onError(Exception e);
    }

    private final Context context;
    /**
     * Set by start(); null before it is called.
     */
    private LocationManager locationManager;
    private LocationCallback callback;
    /**
     * True only while the latest attempt stopped for a missing provider or permission, which arms
     * the retry in onActivityResult.
     */
    private boolean waitingForSettings;

    public LocationHelper(Context context) {
        this.context = context;
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void start() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reports the last known fix when there is one, otherwise waits for the next one. Location
     * switched off or not permitted goes to onLocationDisabled.
     */
    public void fetchLocation() {
        String provider = enabledProvider();
        // Both missing location services and missing permission lead to the same
        // onLocationDisabled report.
        if (provider == null || !hasPermission()) {
            waitingForSettings = true;
            callback.onLocationDisabled();
            return;
        }
        waitingForSettings = false;
        try {
            // A cached fix can be old but is used as it is, so this case answers at once.
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                report(last);
                return;
            }
            // A minimum time and distance of zero takes the first update of any kind. Updates are
            // delivered on the main looper, whichever thread calls this.
            locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The listener is removed before reporting, so later updates never reach
                    // report and a callback that fetches again does not leave two listeners.
                    locationManager.removeUpdates(this);
                    report(location);
                }
            }, Looper.getMainLooper());
        } catch (RuntimeException e) {
            // A SecurityException from permission revoked after the check, or an
            // IllegalArgumentException for the provider, arrives here.
            callback.onError(e);
        }
    }

    /**
     * Takes the result map of a multiple-permission request, where one granted entry is enough to
     * try again. fetchLocation then checks the provider and the permission again itself.
     */
    public void handlePermissions(Map<String, Boolean> result) {
        if (result.containsValue(true)) {
            fetchLocation();
        } else {
            callback.onLocationDisabled();
        }
    }

    /**
     * Coming back from the location settings with RESULT_OK retries a fix that found location
     * switched off.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        // A retry happens only on RESULT_OK and only after an attempt found location unavailable;
        // any other result leaves the flag set.
        if (waitingForSettings && resultCode == Activity.RESULT_OK) {
            fetchLocation();
        }
    }

    private String enabledProvider() {
        // GPS is preferred. For example, GPS off and network on gives NETWORK_PROVIDER, and both
        // off gives null.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Joined with a comma using Double's default formatting, without rounding; for example, 12.5
     * and -3.25 give 12.5,-3.25.
     */
    private void report(Location location) {
        callback.onLocationReceived(location.getLatitude() + "," + location.getLongitude());
    }
}
