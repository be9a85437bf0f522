/*
 * Tracks whether the user is inside each stored place, using per-place inside flags and
 * last-detected timestamps in SharedPreferences. didEnterPlace() is called by detectors, including
 * the geofence manager with "geofence", and reports an entry only on transition.
 * refreshPlacesStatus() first refreshes geofence status, then marks inside places as left once no
 * detection has been recorded for ten minutes. start() and stop() schedule and cancel a
 * place-status job through Scheduler.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;

import java.util.HashMap;
import java.util.Set;

final class PlacesManagerImpl implements PlacesManager
{
    private final Context context;

    private boolean started;

    PlacesManagerImpl(Context context)
    {
        this.context = context;
    }

    /**
     * Same three gates as the geofence manager: configuration enabled, monitoring consent and
     * location permission.
     */
    boolean canMonitor()
    {
        Configurations configurations = Factory.getStorageManager(context).getConfigurations();
        if (!configurations.isEnabled()) {
            // ProximitySDK Not enabled
            return false;
        }

        if (!Factory.getConsentManager(context).isMonitoringAllowed()) {
            // User setup / consent not declared
            return false;
        }

        if (!CompatUtils.hasLocationPermissions(context)) {
            return false;
        }
        return true;
    }

    @Override
    public void refresh()
    {
        stop();
        start();
    }

    public void start()
    {
        if (!canMonitor()) {
            return;
        }

        Scheduler.schedulePlaceStatus(context);

        started = true;
    }

    public void stop()
    {
        // Cancels the job regardless of canMonitor(), so stop() always clears scheduled work.
        Scheduler.cancelPlaceStatus(context);

        started = false;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    boolean isPlaceInside(String placeId)
    {
        SharedPreferences prefs = Factory.getSharedPreferences(context);
        return prefs.getBoolean("com.zenvebex.proximity-1.8.1.preferences.places.state." + placeId, false);
    }

    /**
     * The timestamp is written on every call so refreshPlacesStatus() sees repeated detections,
     * but the state change, trace and "inplace" event happen only on the first entry. All edits
     * are committed together by the single apply().
     */
    @Override
    public void didEnterPlace(String placeId, String detectedBy, String sourceId)
    {
        SharedPreferences prefs = Factory.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Always store last time place was detected.
        editor.putLong("com.zenvebex.proximity-1.8.1.preferences.places.timestamp." + placeId, System.currentTimeMillis());

        if (!isPlaceInside(placeId)) {

            Logger.i("Place " + placeId + " is INSIDE");
            editor.putBoolean("com.zenvebex.proximity-1.8.1.preferences.places.state." + placeId, true);

            boolean isInPlace = true;
            Factory.getTracesManager(context).traceInPlaceEvent(placeId, isInPlace, detectedBy, sourceId);

            Factory.getAdvManager(context).queue("inplace", isInPlace, placeId, null);
        }

        editor.apply();
    }

    @Override
    public void refreshPlacesStatus()
    {
        // Update Geofences
        GeofenceManager geofenceManager = Factory.getGeofenceManager(context);
        // Geofence status runs first, so any didEnterPlace() it triggers refreshes timestamps
        // before the exit check reads them; apply() updates in-memory values immediately.
        geofenceManager.refreshGeofencesStatus();

        // Check InPlace status: places not detected for ten minutes are left
        HashMap<String, Place> places = Factory.getStorageManager(context).getPlaces();
        // A place last detected 11 minutes ago is older than exitTime and is left; one detected 9
        // minutes ago stays inside. A missing timestamp reads as 0 and always leads to an exit.
        long exitTime = System.currentTimeMillis() - 600000L;

        SharedPreferences prefs = Factory.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> ids = places.keySet();
        // Only places currently in storage are checked, so flags for removed places are never
        // cleared here.
        for (String id : ids) {

            boolean isInside = isPlaceInside(id);
            if (isInside) {

                long timestamp = prefs.getLong("com.zenvebex.proximity-1.8.1.preferences.places.timestamp." + id, 0);
                if (timestamp < exitTime) {

                    Logger.i("Place " + id + " is OUTSIDE");
                    editor.putBoolean("com.zenvebex.proximity-1.8.1.preferences.places.state." + id, false);

                    boolean isInPlace = false;
                    Factory.getTracesManager(context).traceInPlaceEvent(id, isInPlace, null, null);

                    Factory.getAdvManager(context).queue("inplace", isInPlace, id, null);
                }
            }
        }

        editor.apply();
    }
}
