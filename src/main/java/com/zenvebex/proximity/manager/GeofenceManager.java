package com.zenvebex.proximity.manager;

import android.content.IntentFilter;
import android.location.Location;

/**
 * This is the entry point for location updates and geofence monitoring.
 */
public interface GeofenceManager {

    /**
     * Refresh all settings from storage and restart any active service.
     */
    void refresh();

    /**
     * @return true if the geofence manager is started, false otherwise
     */
    boolean isStarted();

    /**
     * @return the best location known, or null
     */
    Location getLastKnownLocation();

    /**
     * Handle a new location from the location updates or a geofence transition.
     */
    void onLocationChanged(Location location);

    /**
     * Register the stored geofences nearest to the last location.
     */
    void refreshGeofences();

    /**
     * Evaluate the inside / outside state of the stored geofences from the last location.
     */
    void refreshGeofencesStatus();

    /**
     * @return the filter of the local broadcast sent on each location update
     */
    IntentFilter getLocationUpdateIntentFilter();
}
