/*
 * Keeps the device's latest accepted location and uses it two ways: to register up to 20 of the
 * nearest stored geofences with the Play services geofencing client, and to work out locally
 * whether the device is inside or outside every stored geofence. start() checks canMonitor() and
 * creates both clients. It then seeds lastLocation from the cached fix, subscribes to updates
 * delivered to LocationReceiver through a PendingIntent, registers geofences and logs the system
 * location settings. stop() removes the subscriptions and clears both clients. onLocationChanged()
 * takes each new fix, reevaluates geofence status and sends a local LOCATION_UPDATED broadcast.
 * Per-geofence inside flags and per-place detection times are kept in SharedPreferences rather
 * than in fields.
 */
package com.zenvebex.proximity.manager;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.receiver.GeofenceReceiver;
import com.zenvebex.proximity.receiver.LocationReceiver;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.service.ForegroundService;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.LocationUtils;
import com.zenvebex.proximity.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Default implementation of GeofenceManager.
 */
final class GeofenceManagerImpl implements GeofenceManager
{
    private final Context context;
    /**
     * Both clients are non-null only between a successful start() and the next stop();
     * refreshGeofences() and stop() use null to mean "not running".
     */
    private FusedLocationProviderClient fusedLocationClient;
    private GeofencingClient geofencingClient;
    /**
     * Best fix accepted so far by LocationUtils.isBetterLocation; null until the first fix
     * arrives, and while null, geofence sorting and status evaluation are skipped.
     */
    private Location lastLocation;
    /**
     * Both PendingIntents are created lazily and cached, so the instance used to register is the
     * same one later passed to remove.
     */
    private PendingIntent locationPendingIntent;
    private PendingIntent geofencePendingIntent;

    /**
     * Set only after start() has confirmed permissions and created the clients; cleared by every
     * stop() path.
     */
    private boolean started;

    GeofenceManagerImpl(Context context)
    {
        // Keeping the application context keeps this long-lived manager from holding an Activity
        // or Service context.
        this.context = context.getApplicationContext();
    }

    /**
     * All three gates must pass (configuration enabled, monitoring consent, location permission);
     * the first one that fails returns false.
     */
    boolean canMonitor()
    {
        Configurations configurations = Factory.getStorageManager(context).getConfigurations();
        if (!configurations.isEnabled()) {
            // SDK Not enabled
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
        // Stopping first removes the old location subscription and geofences before new ones are
        // registered from the current configuration; if canMonitor() now fails, the manager stays
        // stopped.
        stop();
        start();
    }

    void start()
    {
        if (!canMonitor()) {
            return;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        geofencingClient = LocationServices.getGeofencingClient(context);

        if (CompatUtils.hasLocationPermissions(context)) {

            started = true;

            LocationRequest request = createLocationRequest();

            // The cached last fix is fed through onLocationChanged() so that lastLocation, status
            // checks and geofence sorting can work before the first periodic update; a null fix is
            // ignored.
            Task<Location> task = fusedLocationClient.getLastLocation();
            task.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(@NonNull Exception exception)
                {
                    logLocationError("FusedLocationProviderClient.getLastLocation", exception);
                }

            }).addOnSuccessListener(new OnSuccessListener<Location>() {

                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        GeofenceManagerImpl.this.onLocationChanged(location);
                    }
                }

            });

            // Registers for location updates using the location PendingIntent.
            Task<Void> updatesTask = fusedLocationClient.requestLocationUpdates(request, getLocationPendingIntent());
            // A failed subscription is only logged; started stays true.
            updatesTask.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(@NonNull Exception exception)
                {
                    logLocationError("FusedLocationProviderClient.requestLocationUpdates", exception);
                }

            });

            // Must run after geofencingClient is assigned, because refreshGeofences() returns at
            // once when it is null; the getLastLocation callback may not have run yet, in which
            // case the list is built unsorted.
            refreshGeofences();

            // Check location settings at system level and log them
            SettingsClient settingsClient = LocationServices.getSettingsClient(this.context);

            // The settings check uses the same request so that the log shows whether the system
            // can satisfy these parameters; the result is only logged, never resolved.
            LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                    .addLocationRequest(request)
                    .build();

            Task<LocationSettingsResponse> settingsTask = settingsClient.checkLocationSettings(settingsRequest);

            settingsTask.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(@NonNull Exception exception)
                {
                    logLocationError("LocationSettingsRequest.checkLocationSettings", exception);
                }

            });

            settingsTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse)
                {
                    logSettings(locationSettingsResponse);
                }

                public void logSettings(LocationSettingsResponse response)
                {
                    // The states object is read only when a response is present.
                    if (response != null) {
                        LocationSettingsStates states = response.getLocationSettingsStates();
                        String message = String.format(
                                "Current Location Settings : (location = %s, network location = %s, gps location = %s, ble = %s)",
                                states.isLocationUsable(),
                                states.isNetworkLocationUsable(),
                                states.isGpsUsable(),
                                states.isBleUsable()
                        );
                        Logger.v(message);
                    }
                }
            });
        }
    }

    void stop()
    {
        // Without location permission, stop only clears the flag; clients and registrations are
        // left as they are.
        if (!CompatUtils.hasLocationPermissions(context)) {
            started = false;
            return;
        }

        // getLocationPendingIntent() returns the cached instance used in start(), which lets the
        // fused provider match and remove that subscription.
        if (fusedLocationClient != null) {
            // Removes location updates for the given PendingIntent.
            Task<Void> task = fusedLocationClient.removeLocationUpdates(getLocationPendingIntent());
            task.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(@NonNull Exception exception) {
                    logLocationError("FusedLocationProviderClient.removeLocationUpdates", exception);
                }

            });

            // Clearing the client makes later refreshGeofences() calls no-ops and makes the next
            // start() create fresh clients.
            fusedLocationClient = null;
        }

        if (geofencingClient != null) {
            removeGeofences();

            geofencingClient = null;
        }

        started = false;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public Location getLastKnownLocation()
    {
        return lastLocation;
    }

    /**
     * The configured interval is multiplied by 1000, so it is taken as seconds. For example, a
     * value of 60 gives a 60000 ms interval with 30000 ms fastest interval and max wait. The
     * smallest displacement is passed through as meters.
     */
    private LocationRequest createLocationRequest()
    {
        Configurations configurations = Factory.getStorageManager(context).getConfigurations();
        LocationRequest request = LocationRequest.create();
        request.setSmallestDisplacement(configurations.getMinimumLocationUpdateDistance());
        request.setInterval(configurations.getMinimumLocationUpdateInterval() * 1000L);
        request.setMaxWaitTime(configurations.getMinimumLocationUpdateInterval() * 500L);
        request.setFastestInterval(configurations.getMinimumLocationUpdateInterval() * 500L);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return request;
    }

    /**
     * Request code 0 is shared with the geofence PendingIntent, but the two target different
     * receivers and actions, so they remain distinct intents.
     */
    private synchronized PendingIntent getLocationPendingIntent()
    {
        if (locationPendingIntent == null) {
            Intent intent = new Intent(context, LocationReceiver.class);
            intent.setAction(LocationReceiver.LOCATION_UPDATE);
            locationPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return locationPendingIntent;
    }

    /**
     * The status refresh and broadcast run for every non-null fix, even a rejected one; in that
     * case they use the previous lastLocation.
     */
    @Override
    public synchronized void onLocationChanged(Location location)
    {
        if (location == null) {
            return;
        }

        Location oldLocation = lastLocation;
        boolean isBetterLocation = LocationUtils.isBetterLocation(location, oldLocation);
        Logger.v(String.format(
                Locale.US,
                "GeofenceManager.onLocationChanged(latitude=%s, longitude=%s, isbetter=%s)",
                location.getLatitude(),
                location.getLongitude(),
                isBetterLocation
        ));

        if (isBetterLocation) {
            lastLocation = location;

            // A trace is written only for the first accepted fix or a move of more than 5 m. For
            // example, a better fix 3 m from the old one replaces lastLocation but is not traced.
            if (oldLocation == null || (location.distanceTo(oldLocation) > 5)) {
                Factory.getTracesManager(context).traceLocation(location);
            }
        }

        refreshGeofencesStatus();

        // This action string must stay identical to the one in getLocationUpdateIntentFilter(), or
        // local listeners stop receiving updates.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenvebex.proximity.manager.GeofenceManager.LOCATION_UPDATED"));
    }

    /**
     * ResolvableApiException is a subclass of ApiException, so it has to be tested first, or the
     * ApiException branch would catch it.
     */
    private static void logLocationError(String locationMethod, Exception exception)
    {
        if (exception instanceof ResolvableApiException) {
            Logger.e(locationMethod + " Resolvable Api Exception: " + CommonStatusCodes.getStatusCodeString(((ApiException) exception).getStatusCode()));
        }
        else if (exception instanceof ApiException) {
            Logger.e(locationMethod + " Api Exception: " + CommonStatusCodes.getStatusCodeString(((ApiException) exception).getStatusCode()));
        }
        else {
            Logger.e(locationMethod + " Unknown Exception: " + exception.getLocalizedMessage());
        }
    }

    /**
     * The list is built in doInBackground, which reads storage and sorts, and registration happens
     * in onPostExecute. An empty list returns without touching existing registrations, so
     * geofences already registered stay in place.
     */
    @Override
    public void refreshGeofences()
    {
        if (geofencingClient == null) {
            return;
        }

        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {

            private List<Geofence> geofences;

            @Override
            public void doInBackground()
            {
                geofences = buildGeofenceList();
            }

            @Override
            public void onPostExecute()
            {
                if (geofences.isEmpty()) {
                    return;
                }

                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

                // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a GEOFENCE_TRANSITION_ENTER notification
                // when the geofence is added and if the device is already inside that geofence.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

                // Add the geofences to be monitored by geofencing service.
                builder.addGeofences(geofences);

                GeofencingRequest request = builder.build();

                // Register geofences.
                PendingIntent pendingIntent = getGeofencePendingIntent();

                // geofencingClient is checked again because stop() may have cleared it while the
                // list was being built.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && geofencingClient != null) {
                    // Removing by PendingIntent drops every geofence registered under it, so the
                    // new set replaces the old one rather than adding to it.
                    geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            logGeofenceError("GeofencingClient.removeGeofences failed : ", exception);
                        }

                    });
                    geofencingClient.addGeofences(request, pendingIntent).addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            logGeofenceError("GeofencingClient.addGeofences failed : ", exception);
                        }

                    });
                }
            }

        });
    }

    /**
     * With a known location, stored geofences are sorted nearest first, and then at most 20 are
     * kept. For example, with 35 stored, the 20 closest are registered. Without a location, or if
     * sorting throws, the HashMap's iteration order decides which 20 are kept.
     */
    List<Geofence> buildGeofenceList()
    {
        List<Geofence> geofences = new ArrayList<>();

        HashMap<String, com.zenvebex.proximity.model.proximity.Geofence> proximityGeofences = Factory.getStorageManager(context).getGeofences();

        List<com.zenvebex.proximity.model.proximity.Geofence> list = new ArrayList<>(proximityGeofences.values());
        if (lastLocation != null) {
            try {
                // Nearest geofences first
                Collections.sort(list, new Comparator<com.zenvebex.proximity.model.proximity.Geofence>() {

                    @Override
                    public int compare(com.zenvebex.proximity.model.proximity.Geofence g1, com.zenvebex.proximity.model.proximity.Geofence g2) {
                        return Float.compare(lastLocation.distanceTo(g1.getLocation()), lastLocation.distanceTo(g2.getLocation()));
                    }
                });
            }
            catch (Throwable throwable) {
                Logger.e("Cannot sort geofences ", throwable);
            }
        }

        for (int i = 0; i < list.size() && i < 20; i++) {

            com.zenvebex.proximity.model.proximity.Geofence proximityGeofence = list.get(i);

            // The request ID is the stored geofence ID, so transition events can be mapped back to
            // the stored geofence; ENTER and EXIT are both requested.
            Geofence geofence = new Geofence.Builder()

                    // Set the request ID of the geofence.
                    // This is a string to identify this geofence.
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setRequestId(proximityGeofence.getId())

                    // Set the circular region of this geofence.
                    .setCircularRegion(
                            proximityGeofence.getLatitude(),
                            proximityGeofence.getLongitude(),
                            proximityGeofence.getRadius()
                    )

                    // Set the transition types of interest.
                    // Alerts are only generated for these transition.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

                    // Build the geofence.
                    .build();

            geofences.add(geofence);
        }

        return geofences;
    }

    /**
     * Works out inside/outside against lastLocation for every stored geofence, not just the 20
     * registered ones, and returns at once when no location is known.
     */
    @Override
    public void refreshGeofencesStatus()
    {
        if (lastLocation == null) {
            return;
        }

        List<String> cachedPlaceIds = new ArrayList<>();

        HashMap<String, com.zenvebex.proximity.model.proximity.Geofence> proximityGeofences = Factory.getStorageManager(context).getGeofences();
        Set<String> ids = proximityGeofences.keySet();
        for (String id : ids) {
            com.zenvebex.proximity.model.proximity.Geofence geofence = proximityGeofences.get(id);

            float distance = lastLocation.distanceTo(geofence.getLocation());
            Logger.v("Geofence " + id + " distance  = " + distance + " meters (" + geofence.getRadius() + " radius )");

            SharedPreferences prefs = Factory.getSharedPreferences(context);

            // Inside means distance <= radius. For example, with a 100 m radius, 80 m is inside
            // and 120 m is outside.
            if (distance <= geofence.getRadius()) {

                // Every geofence that is inside adds its place, whether newly entered or already
                // inside, so the list can contain duplicates.
                cachedPlaceIds.add(geofence.getPlace());

                // Geofencing Enter
                boolean isInGeofence = prefs.getBoolean("com.zenvebex.proximity-1.8.1.preferences.geofences.state." + id, false);
                // The flag defaults to false for a new ID, so the first time a geofence is found
                // inside, it counts as an entry; trace and event are emitted only on this
                // transition.
                if (!isInGeofence) {

                    Logger.i("Geofence " + id + " is INSIDE");
                    prefs.edit().putBoolean("com.zenvebex.proximity-1.8.1.preferences.geofences.state." + id, true).apply();

                    boolean inside = true;
                    Factory.getTracesManager(context).traceNearPlaceEvent(geofence.getPlace(), id, inside);

                    Factory.getAdvManager(context).queue("nearplace", inside, geofence.getPlace(), null);
                }
                else {
                    Logger.d("Geofence " + id + " already INSIDE");
                }

                // didEnterPlace() is called on every evaluation within 50 m, not only on
                // transition, which keeps the place's detection time fresh. For example, 30 m from
                // the center enters the place, while 80 m inside a 100 m radius does not.
                if (distance < 50) {
                    // Close enough to the geofence center to count as being in the place
                    Factory.getPlacesManager(context).didEnterPlace(geofence.getPlace(), "geofence", id);
                }
            }
            else { // Geofencing Exit
                boolean isInGeofence = prefs.getBoolean("com.zenvebex.proximity-1.8.1.preferences.geofences.state." + id, false);
                // An exit is reported only when the stored flag says inside, so a geofence never
                // seen inside produces no exit event.
                if (isInGeofence) {

                    Logger.i("Geofence " + id + " is OUTSIDE");
                    prefs.edit().putBoolean("com.zenvebex.proximity-1.8.1.preferences.geofences.state." + id, false).apply();

                    boolean inside = false;
                    Factory.getTracesManager(context).traceNearPlaceEvent(geofence.getPlace(), id, inside);

                    Factory.getAdvManager(context).queue("nearplace", inside, geofence.getPlace(), null);
                }
                else {
                    Logger.d("Geofence " + id + " already OUTSIDE");
                }
            }
        }

        // Enable Advanced features
        if (!cachedPlaceIds.isEmpty()) {
            // Foreground mode is forced only when at least one inside place has beacons and was
            // not flagged in the last 24 hours.
            if (hasNewDetectedPlace(cachedPlaceIds)) {
                enableForeground();
            }
        }
    }

    /**
     * Returns at the first place that qualifies and records the current time for that place only;
     * later places in the list are left for a following call. Places missing from storage or
     * without beacons are skipped. A missing timestamp defaults to 0, so the first detection
     * always qualifies. For example, a place last flagged 25 hours ago gives 90000000 ms >
     * 86400000 ms, so it qualifies.
     */
    private boolean hasNewDetectedPlace(List<String> cachedPlaceIds)
    {
        // Enable advanced features at most once a day for each detected place with beacons
        long now = System.currentTimeMillis();

        for (String placeId : cachedPlaceIds) {

            Place place = Factory.getStorageManager(context).getPlace(placeId);
            if (place != null) {
                if (!place.getBeacons().isEmpty()) {

                    long lastForegroundTime = Factory.getSharedPreferences(context)
                            .getLong("com.zenvebex.proximity-1.8.1.preferences.geofences.place-detected." + placeId, 0);

                    long period = now - lastForegroundTime;

                    if (period > 86400000L) {

                        SharedPreferences prefs = Factory.getSharedPreferences(context);
                        prefs.edit().putLong("com.zenvebex.proximity-1.8.1.preferences.geofences.place-detected." + placeId, now).apply();

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Beacon and beacon-area managers are forced to foreground, and a stop is scheduled 120000 ms
     * later. On API 26 and above, startForegroundService is used, which is the API available from
     * that level.
     */
    private void enableForeground()
    {
        Factory.getBeaconsManager(context).forceForeground(true);
        Factory.getBeaconareaManager(context).forceForeground(true);

        // Stop forced foreground after two minutes
        Scheduler.scheduleForcedForegroundStop(context, 120000L);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Configurations configurations = Factory.getStorageManager(context).getConfigurations();
            if (configurations.hasForegroundService()) {
                Intent service = new Intent(context, ForegroundService.class);
                context.startForegroundService(service);
            }
        }
    }

    /**
     * Callers must ensure geofencingClient is non-null; stop() checks before calling.
     */
    private void removeGeofences()
    {
        Task<Void> task = geofencingClient.removeGeofences(getGeofencePendingIntent());
        task.addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception exception) {
                logGeofenceError("GeofencingClient.removeGeofences failed : ", exception);
            }

        });
    }

    private synchronized PendingIntent getGeofencePendingIntent()
    {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent == null) {
            Intent intent = new Intent(context, GeofenceReceiver.class);
            intent.setAction(GeofenceReceiver.GEOFENCE_EVENT);
            // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
            // addGeofences() and removeGeofences().
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return geofencePendingIntent;
    }

    /**
     * Same branching as logLocationError(), but status codes are translated with
     * GeofenceStatusCodes so geofence-specific codes get readable names.
     */
    private static void logGeofenceError(String geofenceMethod, Exception exception)
    {
        if (exception instanceof ResolvableApiException) {
            Logger.e(geofenceMethod + " Resolvable Api Exception: " + GeofenceStatusCodes.getStatusCodeString(((ApiException) exception).getStatusCode()));
        }
        else if (exception instanceof ApiException) {
            Logger.e(geofenceMethod + " Api Exception: " + GeofenceStatusCodes.getStatusCodeString(((ApiException) exception).getStatusCode()));
        }
        else {
            Logger.e(geofenceMethod + " Unknown Exception: " + exception.getLocalizedMessage());
        }
    }

    /**
     * Returns a new filter for the action that onLocationChanged() sends through
     * LocalBroadcastManager, so receivers must be registered there.
     */
    @Override
    public IntentFilter getLocationUpdateIntentFilter()
    {
        return new IntentFilter("com.zenvebex.proximity.manager.GeofenceManager.LOCATION_UPDATED");
    }
}
