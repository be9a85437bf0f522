/*
 * Receives batched location updates from Location services, keeps the one fix judged best by
 * LocationUtils.isBetterLocation, and hands it to the geofence manager obtained from Factory.
 * Updates arriving before the SDK reports itself initialized are dropped.
 */
package com.zenvebex.proximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.util.LocationUtils;

import java.util.List;

/**
 * A BroadcastReceiver that receives location updates
 * It passes the location updates to the GeofenceManager
 */
public class LocationReceiver extends BroadcastReceiver {

    /**
     * The receiver Intent Action key
     */
    public static final String LOCATION_UPDATE = "com.zenvebex.proximity.receiver.LocationReceiver.LOCATION_UPDATE";


    /* BroadcastReceiver */

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ProximitySDK.isInitialized()) { return; }

        if (LocationResult.hasResult(intent)) {
            List<Location> locations = LocationResult.extractResult(intent).getLocations();

            // Starts empty, so each candidate is compared against the best fix found so far rather
            // than a fixed reference.
            Location location = null;
            for (Location l : locations) {
                if (LocationUtils.isBetterLocation(l, location)) {
                    location = l;
                }
            }

            // Still null when the batch was empty or no candidate was accepted, in which case the
            // manager is not notified.
            if (location != null) {
                Factory.getGeofenceManager(context).onLocationChanged(location);
            }
        }
    }
}
