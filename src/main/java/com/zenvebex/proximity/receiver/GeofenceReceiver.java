package com.zenvebex.proximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.util.Logger;

/**
 * The receiver for the Intent broadcasted when the location of the device
 * crosses one of the areas represented by the Geofences provided to Location services
 */
public class GeofenceReceiver extends BroadcastReceiver {

    /**
     * The receiver Intent Action key
     */
    public static final String GEOFENCE_EVENT = "com.zenvebex.proximity.receiver.GeofenceReceiver.GEOFENCE_EVENT";


    /* BroadcastReceiver */

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the SDK is not initialized are dropped before any Factory
        // manager is touched.
        if (!ProximitySDK.isInitialized()) { return; }

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent yields null when the intent carries no geofencing data.
        if (event == null) { return; }

        if (event.hasError()) {
            Logger.e(GeofenceStatusCodes.getStatusCodeString(event.getErrorCode()));
            return;
        }

        int transition = event.getGeofenceTransition();
        // Only enter and exit act here; dwell and any other transition are ignored. The manager
        // gets only the triggering location, not which fence fired.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Factory.getGeofenceManager(context).onLocationChanged(event.getTriggeringLocation());
        }
    }
}
