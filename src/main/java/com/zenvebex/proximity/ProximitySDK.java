/*
 * Serves as the single entry point of a proximity SDK. init builds one static instance, restores
 * its identifiers from shared preferences, and links consent changes and location-update
 * broadcasts to manager refreshes. It also starts a background lookup of the advertising ID, and
 * the result of that lookup schedules the configuration and cleanup jobs. updateConfiguration and
 * updatePlaces each make a signed Client GET, hand the response data to the StorageManager, and
 * then refresh the managers obtained from Factory. onStart and onStop rotate or persist the
 * session state and trace session start and end when the stored configuration is enabled. init
 * must run before getInstance or any instance method, because all of them rely on the static
 * appContext.
 */
package com.zenvebex.proximity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvebex.proximity.listener.CustomActionListener;
import com.zenvebex.proximity.manager.AdvManager;
import com.zenvebex.proximity.manager.BeaconareaManager;
import com.zenvebex.proximity.manager.BeaconsManager;
import com.zenvebex.proximity.manager.ConsentManager;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.GeofenceManager;
import com.zenvebex.proximity.manager.PlacesManager;
import com.zenvebex.proximity.manager.StorageManager;
import com.zenvebex.proximity.manager.TracesManager;
import com.zenvebex.proximity.manager.WifinetworkManager;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.remote.Client;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProximitySDK {

    public static final String VERSIONED_PREFIX = "com.zenvebex.proximity-1.8.1.preferences";

    /**
     * Set only as the last step of init, so it reads false while init is still wiring listeners,
     * even though instance is already assigned by then.
     */
    private static boolean initialized;
    /**
     * Read only once, inside init, so enabledCmp has an effect only if it is called before init.
     */
    private static boolean cmpEnabled;
    /**
     * Holds the application context, not the caller's context, so this static reference does not
     * keep an activity alive; it stays null until init runs.
     */
    private static Context appContext;
    private static ProximitySDK instance;

    private final String apiKey;
    private final String secret;

    /**
     * The list is synchronized per call, but the check-then-add in addCustomActionListener still
     * locks on the list explicitly so that the two steps happen as one.
     */
    private final List<CustomActionListener> customActionListeners =
            Collections.synchronizedList(new ArrayList<CustomActionListener>());

    /**
     * Allows one configuration request in flight; getAndSet claims it and the completion callback
     * releases it.
     */
    private final AtomicBoolean configurationUpdateInProgress = new AtomicBoolean();
    private final AtomicBoolean placesUpdateInProgress = new AtomicBoolean();
    /**
     * Starts true and is cleared by the first completed configuration update, so that path traces
     * a session start at most once per instance.
     */
    private boolean sessionPending = true;
    private String installationId;
    private String sessionId;
    private String advertisingId;
    private boolean limitAdTracking;

    /**
     * Location sent with the last completed places request, successful or not; null means no
     * places request has completed yet, so the distance check is skipped.
     */
    private Location lastPlacesLocation;

    private ProximitySDK(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * Each call replaces the static instance and registers a new set of consent, broadcast and
     * lifecycle listeners.
     */
    public static void init(Application application, String apiKey, String secret) {
        Logger.v("ProximitySDK.init()");

        appContext = application.getApplicationContext();
        instance = new ProximitySDK(apiKey, secret);
        // Must follow the appContext assignment, because Factory.getSharedPreferences reads that
        // context.
        instance.loadPreferences();

        // Passes the CMP flag as it stands at this moment; a later enabledCmp call does not reach
        // the consent manager.
        Factory.getConsentManager(appContext).setEnabled(cmpEnabled);

        Factory.getConsentManager(appContext).addConsentStatusListener(new ConsentManager.ConsentStatusListener() {
            @Override
            public void onConsentChange() {
                Logger.i("Received consent update. Monitoring " + ((Factory.getConsentManager(appContext).isMonitoringAllowed())? "ALLOWED" : "NOT ALLOWED"));
                // A change in consent can start or stop monitoring, so every manager re-evaluates
                // its state.
                instance.refreshManagers();
            }
        });

        // Every location update broadcast from the geofence manager triggers updatePlaces, which
        // decides for itself whether a request is needed.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                instance.updatePlaces();
            }
        }, Factory.getGeofenceManager(appContext).getLocationUpdateIntentFilter());

        // The callback runs from onPostExecute on the main thread, so the advertising fields are
        // set before the configuration and cleanup jobs are scheduled.
        AdvertisingIdTask.start(application, new AdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdResult(String advertisingId, boolean limitTrackingEnabled) {
                instance.updateAdvertisingInfo(advertisingId, limitTrackingEnabled);
                Scheduler.scheduleConfigurationUpdate(appContext);
                Scheduler.scheduleDatabaseCleanup(appContext);
                instance.refreshManagers();
            }
        });

        application.registerActivityLifecycleCallbacks(Factory.getLifecycleManager());

        initialized = true;
    }

    /**
     * Throws IllegalStateException when called before init.
     */
    public static ProximitySDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ProximitySDK.init() must be called before " +
                    "accessing ProximitySDK.getInstance()");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void enabledCmp() {
        cmpEnabled = true;
    }

    /**
     * Each missing identifier falls back to a default: a fresh random UUID for the installation
     * and session IDs, null for the advertising ID and false for the tracking flag. These defaults
     * are not written back here; only savePreferences stores them, and the contains checks serve
     * only for logging.
     */
    private void loadPreferences() {
        Logger.v("ProximitySDK.load()");

        SharedPreferences preferences = Factory.getSharedPreferences(appContext);

        this.installationId = preferences.getString("com.zenvebex.proximity.preferences.INSTALLATION_UUID",
                UUID.randomUUID().toString());

        if (preferences.contains("com.zenvebex.proximity.preferences.INSTALLATION_UUID")) {
            Logger.d("Restored saved installationId value " + installationId);
        }

        this.sessionId = preferences.getString("com.zenvebex.proximity.preferences.SESSION_UUID",
                UUID.randomUUID().toString());

        if (preferences.contains("com.zenvebex.proximity.preferences.SESSION_UUID")) {
            Logger.d("Restored saved sessionId value " + sessionId);
        }

        this.advertisingId = preferences.getString("com.zenvebex.proximity.preferences.ADVERTISING_ID", null);

        if (preferences.contains("com.zenvebex.proximity.preferences.ADVERTISING_ID")) {
            Logger.d("Restored saved advertisingId value " + advertisingId);
        }

        this.limitAdTracking = preferences.getBoolean("com.zenvebex.proximity.preferences.LIMITED_AD_TRACKING", false);

        if (preferences.contains("com.zenvebex.proximity.preferences.LIMITED_AD_TRACKING")) {
            Logger.d("Restored saved isLimitAdTrackingEnabled value " + limitAdTracking);
        }
    }

    /**
     * apply writes asynchronously. Putting a null advertisingId removes that key, so a later load
     * yields null again.
     */
    private void savePreferences() {
        Logger.v("ProximitySDK.save()");

        SharedPreferences preferences = Factory.getSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("com.zenvebex.proximity.preferences.INSTALLATION_UUID", installationId);
        editor.putString("com.zenvebex.proximity.preferences.SESSION_UUID", sessionId);
        editor.putString("com.zenvebex.proximity.preferences.ADVERTISING_ID", advertisingId);
        editor.putBoolean("com.zenvebex.proximity.preferences.LIMITED_AD_TRACKING", limitAdTracking);

        editor.apply();
    }

    /**
     * Refreshes the managers only when the stored configuration is enabled and location permission
     * has been granted; otherwise it does nothing.
     */
    public void checkPendingPermissions() {
        StorageManager storageManager = Factory.getStorageManager(appContext);

        if (storageManager.getConfigurations().isEnabled() && CompatUtils.hasLocationPermissions(appContext)) {
            refreshManagers();
        }
    }

    /**
     * Refreshes the trace, places, wifi, beacon, beacon-area, geofence and advertising managers in
     * that order and logs whether each ended up started.
     */
    private void refreshManagers() {
        Logger.v("Refreshing managers");

        TracesManager tracesManager = Factory.getTracesManager(appContext);
        tracesManager.refresh();
        Logger.v(String.format("TracesManager => %s", tracesManager.isStarted() ? "started" : "not started"));

        PlacesManager placesManager = Factory.getPlacesManager(appContext);
        placesManager.refresh();
        Logger.v(String.format("PlacesManager => %s", placesManager.isStarted() ? "started" : "not started"));

        WifinetworkManager wifinetworkManager = Factory.getWifiManager(appContext);
        wifinetworkManager.refresh();
        Logger.v(String.format("WifinetworkManager => %s", wifinetworkManager.isStarted() ? "started" : "not started"));

        BeaconsManager beaconsManager = Factory.getBeaconsManager(appContext);
        beaconsManager.refresh();
        Logger.v(String.format("BeaconsManager => %s", beaconsManager.isStarted() ? "started" : "not started"));

        BeaconareaManager beaconareaManager = Factory.getBeaconareaManager(appContext);
        beaconareaManager.refresh();
        Logger.v(String.format("BeaconareaManager => %s", beaconareaManager.isStarted() ? "started" : "not started"));

        GeofenceManager geofenceManager = Factory.getGeofenceManager(appContext);
        geofenceManager.refresh();
        Logger.v(String.format("GeofenceManager => %s", geofenceManager.isStarted() ? "started" : "not started"));

        AdvManager advManager = Factory.getAdvManager(appContext);
        advManager.refresh();
        Logger.v(String.format("AdvManager => %s", advManager.isStarted() ? "started" : "not started"));
    }

    /**
     * A limited-tracking result drops the ID: ("abc", true) stores null with the flag true, while
     * ("abc", false) keeps "abc". Nothing is persisted until savePreferences runs.
     */
    void updateAdvertisingInfo(String advertisingId, boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
        this.advertisingId = limitAdTracking ? null : advertisingId;
    }

    /**
     * Fetches the remote application configuration, stores it, refreshes the managers and handles
     * the pending session start. The callback, which may be null, receives false only when another
     * request is already running.
     */
    public void updateConfiguration(final UpdateConfigurationListener callback) {
        Logger.v("ProximitySDK.updateConfiguration()");

        // Verify if another request is in progress
        if (configurationUpdateInProgress.getAndSet(true)) {
            Logger.v("ProximitySDK.updateConfiguration delayed : another update is in progress");
            if (callback != null)
                callback.onConfigurationUpdate(false);

            return;
        }

        Client client = Client.newInstance();
        // The end point is a setting of the SDK's preferences; the app manager is the default.
        client.setEndpoint(Factory.getSharedPreferences(appContext).getString(
                "com.zenvebex.proximity.preferences.CONFIGURATION_ENDPOINT", "https://appmanager.example/api/v1.0/"));
        client.setApiKey(apiKey);
        client.setSecret(secret);
        client.setAuthorization(Client.Authorization.SIGNATURE);
        // The request parameters identify the package, platform, API level, SDK version and device
        // model.
        client.setParallelExecution(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", appContext.getPackageName());
        params.put("platformName", "android");
        params.put("platformVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sdkVersion", "1.8.1");
        params.put("deviceModel", Build.MODEL);


        client.get("application/configuration", params, new Client.CompletionListener() {
            @Override
            public void onComplete(int httpStatusCode, RemoteObject response, Error error) {
                // The flag is released first, so a new update can start while this response is
                // still being processed.
                configurationUpdateInProgress.set(false);
                Logger.v("ProximitySDK.updateConfiguration() = " + (httpStatusCode == 200 ? "success" : "failed (" + httpStatusCode + ")"));

                StorageManager storageManager = Factory.getStorageManager(appContext);

                // On a non-200 status or a null response the previously stored configuration is
                // kept, and the managers are still refreshed against it.
                if (httpStatusCode == 200 && response != null) {
                    RemoteObject data = response.getRemoteObject("data");
                    storageManager.parseAppManagerData(data);
                }

                refreshManagers();

                // Process session start
                synchronized (ProximitySDK.this) {
                    if (sessionPending) {
                        sessionPending = false;
                        if (!Factory.getLifecycleManager().inBackground()) {
                            Logger.v("Session Started");
                            Factory.getTracesManager(appContext).traceSessionStart();
                        }
                    }
                }

                // Reports true whenever the request completes, whatever the HTTP status was.
                if (callback != null)
                    callback.onConfigurationUpdate(true);
            }
        });
    }

    /**
     * Fetches places around the last known location and refreshes the beacon and geofence
     * monitoring from the result. The cheap guards come first: configuration enabled, monitoring
     * consent, network, and a known location.
     */
    void updatePlaces() {
        StorageManager storageManager = Factory.getStorageManager(appContext);

        if (!storageManager.getConfigurations().isEnabled())
            return;

        if (!Factory.getConsentManager(appContext).isMonitoringAllowed())
            return;

        if (!NetworkUtils.isNetworkAvailable(appContext))
            return;

        // Verify if there is a known location
        GeofenceManager geofenceManager = Factory.getGeofenceManager(appContext);
        final Location location = geofenceManager.getLastKnownLocation();
        if (location == null)
            return;

        // Verify if we need to update the places due to location change
        Configurations configurations = storageManager.getConfigurations();

        // Location.distanceTo returns meters. With a minimum of 500, a location 300 m from the
        // last one is skipped, while one 600 m away goes on to a request.
        if (lastPlacesLocation != null &&
                lastPlacesLocation.distanceTo(location) < configurations.getMinimumPlacesUpdateDistance()) {

            return;
        }

        // Verify if another request is in progress
        if (placesUpdateInProgress.getAndSet(true)) {
            Logger.v("ProximitySDK.updatePlaces delayed : another update is in progress");
            return;
        }

        Client client = Client.newInstance();
        client.setEndpoint(storageManager.getEndpoints().getPlaces());
        client.setApiKey(apiKey);
        client.setSecret(secret);
        client.setAuthorization(Client.Authorization.SIGNATURE);
        client.setParallelExecution(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lon", String.valueOf(location.getLongitude()));
        params.put("radius", String.valueOf(configurations.getPlacesUpdateRadius()));

        Logger.v("ProximitySDK.updatePlaces(coordinates = [" + location.getLatitude() + "," +
                location.getLongitude() + "], radius = " + configurations.getPlacesUpdateRadius() + ")");

        client.get("application/places", params, new Client.CompletionListener() {
            @Override
            public void onComplete(int httpStatusCode, RemoteObject response, Error error) {
                Logger.v("ProximitySDK.updatePlaces() = " + (httpStatusCode == 200 ? "success" : "failed (" + httpStatusCode + ")"));
                // The location is recorded even when the request fails, so no new request is made
                // until the device moves past the minimum distance again.
                lastPlacesLocation = location;
                placesUpdateInProgress.set(false);

                if (httpStatusCode == 200 && response != null) {
                    RemoteObject data = response.getRemoteObject("data");
                    Factory.getStorageManager(appContext).parseProximityData(data);
                }

                // Refresh managers
                BeaconsManager beaconsManager = Factory.getBeaconsManager(appContext);
                beaconsManager.refresh();
                Logger.v(String.format("BeaconsManager => %s", beaconsManager.isStarted() ? "started" : "not started"));

                Factory.getGeofenceManager(appContext).refreshGeofencesStatus();
                Factory.getGeofenceManager(appContext).refreshGeofences();
            }
        });
    }

    /**
     * Every call creates a new session ID. The ID is held in memory only until onStop persists it,
     * and it changes even when the configuration is disabled.
     */
    public void onStart() {
        this.sessionId = UUID.randomUUID().toString();

        if (Factory.getStorageManager(appContext).getConfigurations().isEnabled()) {
            Factory.getBeaconsManager(appContext).updateBackgroundMode();
            Factory.getBeaconareaManager(appContext).updateBackgroundMode();
            Factory.getTracesManager(appContext).traceSessionStart();

            Logger.v("Session Started");
        }
    }

    /**
     * Saves the identifiers before anything else, so the current session and advertising values
     * are written even when the configuration is disabled.
     */
    public void onStop() {
        savePreferences();

        if (Factory.getStorageManager(appContext).getConfigurations().isEnabled()) {
            Factory.getBeaconsManager(appContext).updateBackgroundMode();
            Factory.getBeaconareaManager(appContext).updateBackgroundMode();
            Factory.getTracesManager(appContext).traceSessionEnd();

            Logger.v("Session Stopped");
        }
    }

    //region Getters

    public static Context getApplicationContext() {
        return appContext;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecret() {
        return secret;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAdvertisingIdentifier() {
        return advertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    //endregion

    //region GDPR

    public void setGDPRConsent(int vendorId, boolean hasConsent) {
        Factory.getConsentManager(appContext).setVendorConsentGiven(vendorId, hasConsent);
    }

    public boolean getGDPRConsent(int vendorId) {
        return Factory.getConsentManager(appContext).isVendorConsentGiven(vendorId);
    }

    //endregion

    //region Custom Action Listener

    public void addCustomActionListener(CustomActionListener listener) {
        // Locks the list so that the contains test and the add cannot interleave with another
        // call. A listener already present by equals is not added again.
        synchronized (customActionListeners) {
            if (!customActionListeners.contains(listener)) {
                customActionListeners.add(listener);
            }
        }
    }

    public void removeCustomActionListener(CustomActionListener listener) {
        synchronized (customActionListeners) {
            customActionListeners.remove(listener);
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock and without seeing later
     * additions or removals.
     */
    public synchronized List<CustomActionListener> getCustomActionListeners() {
        synchronized (customActionListeners) {
            return new ArrayList<>(customActionListeners);
        }
    }

    //endregion

    //region Interfaces
    public interface UpdateConfigurationListener {
        void onConfigurationUpdate(boolean success);
    }

    //endregion

    //region Inner Classes

    interface AdvertisingIdCallback {
        void onAdvertisingIdResult(String advertisingId, boolean limitTrackingEnabled);
    }

    /**
     * Fetches the advertising info in doInBackground, off the main thread, and hands the result to
     * the callback in onPostExecute on the main thread. A null result is reported as a null ID
     * with tracking not limited.
     */
    static final class AdvertisingIdTask extends AsyncTask<Void, Void, CompatUtils.AdInfo> {

        /**
         * Whatever context is passed to start is kept for the whole lookup; init passes the
         * Application.
         */
        private final Context appContext;
        private final AdvertisingIdCallback callback;

        static void start(Context context, AdvertisingIdCallback callback) {
            new AdvertisingIdTask(context, callback).execute();
        }

        private AdvertisingIdTask(Context context, AdvertisingIdCallback callback) {
            this.appContext = context;
            this.callback = callback;
        }

        @Override
        protected CompatUtils.AdInfo doInBackground(Void... params) {
            return CompatUtils.getIDFA(appContext);
        }

        @Override
        protected void onPostExecute(CompatUtils.AdInfo adInfo) {
            super.onPostExecute(adInfo);

            if (adInfo != null) {
                callback.onAdvertisingIdResult(adInfo.getId(), adInfo.isLimited());
            } else {
                callback.onAdvertisingIdResult(null, false);
            }
        }
    }

    //endregion
}
