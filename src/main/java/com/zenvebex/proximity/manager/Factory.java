/*
 * Holds one lazily created instance per manager type, plus the shared preferences, in static
 * fields behind static synchronized getters and setters. Each getter builds its default
 * implementation on the first call and returns the same object afterwards, so the Context argument
 * matters only on that first call. Setters swap in a custom instance; passing null makes the next
 * getter build a default again. Every accessor locks the class, so one thread's construction,
 * including the storage load, blocks all other accessors until it finishes.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This is the entry point for all lazy loaded managers.
 * All managers are singleton.
 */
public final class Factory {

    /**
     * Private, so the class is used only through its static members.
     */
    private Factory() {

    }

    // -------------------------------------------------------------------------
    // LifecycleManager
    // -------------------------------------------------------------------------

    private static LifecycleManager lifecycleManager;

    /**
     * Takes no Context; the default lifecycle manager is built without one.
     */
    public static synchronized LifecycleManager getLifecycleManager() {
        if (lifecycleManager == null) {
            lifecycleManager = new LifecycleManagerImpl();
        }
        return lifecycleManager;
    }

    /**
     * Replaces the default lifecycle manager
     *
     * @param custom
     */
    public static synchronized void setLifecycleManager(LifecycleManager custom) {
        // Replaces the stored instance only; callers that already hold the old one keep using it.
        lifecycleManager = custom;
    }

    // -------------------------------------------------------------------------
    // AdvManager
    // -------------------------------------------------------------------------

    private static AdvManager advManager;

    public static synchronized AdvManager getAdvManager(Context context) {
        if (advManager == null) {
            // AdvManagerImpl keeps the application context of whichever Context reaches this line
            // first.
            advManager = new AdvManagerImpl(context);
        }
        return advManager;
    }

    /**
     * Replaces the default adv manager
     *
     * @param custom
     */
    public static synchronized void setAdvManager(AdvManager custom) {
        advManager = custom;
    }

    // -------------------------------------------------------------------------
    // WifinetworkManager
    // -------------------------------------------------------------------------

    private static WifinetworkManager wifinetworkManager;

    public static synchronized WifinetworkManager getWifiManager(Context context) {
        if (wifinetworkManager == null) {
            // The default is WifiScanManager, even though the getter's name differs from the
            // setter's.
            wifinetworkManager = new WifiScanManager(context);
        }
        return wifinetworkManager;
    }

    /**
     * Replaces the default Wifinetwork manager
     *
     * @param custom
     */
    public static synchronized void setWifinetworkManager(WifinetworkManager custom) {
        wifinetworkManager = custom;
    }

    // -------------------------------------------------------------------------
    // BeaconareaManager
    // -------------------------------------------------------------------------

    private static BeaconareaManager beaconareaManager;

    public static synchronized BeaconareaManager getBeaconareaManager(Context context) {
        if (beaconareaManager == null) {
            // BeaconareaManagerImpl stores the Context as passed; later calls with another Context
            // still return this instance.
            beaconareaManager = new BeaconareaManagerImpl(context);
        }
        return beaconareaManager;
    }

    /**
     * Replaces the default beaconarea manager
     *
     * @param custom
     */
    public static synchronized void setBeaconareaManager(BeaconareaManager custom) {
        beaconareaManager = custom;
    }

    // -------------------------------------------------------------------------
    // BeaconsManager
    // -------------------------------------------------------------------------

    private static BeaconsManager beaconsManager;

    public static synchronized BeaconsManager getBeaconsManager(Context context) {
        if (beaconsManager == null) {
            // The default beacons manager is a BeaconScanner.
            beaconsManager = new BeaconScanner(context);
        }
        return beaconsManager;
    }

    /**
     * Replaces the default Beacons manager
     *
     * @param custom
     */
    public static synchronized void setBeaconsManager(BeaconsManager custom) {
        beaconsManager = custom;
    }

    // -------------------------------------------------------------------------
    // GeofenceManager
    // -------------------------------------------------------------------------

    private static GeofenceManager geofenceManager;

    public static synchronized GeofenceManager getGeofenceManager(Context context) {
        if (geofenceManager == null) {
            geofenceManager = new GeofenceManagerImpl(context);
        }
        return geofenceManager;
    }

    /**
     * Replaces the default Geofence manager
     *
     * @param custom
     */
    public static synchronized void setGeofenceManager(GeofenceManager custom) {
        geofenceManager = custom;
    }

    // -------------------------------------------------------------------------
    // PlacesManager
    // -------------------------------------------------------------------------

    private static PlacesManager placesManager;

    public static synchronized PlacesManager getPlacesManager(Context context) {
        if (placesManager == null) {
            placesManager = new PlacesManagerImpl(context);
        }
        return placesManager;
    }

    /**
     * Replaces the default places manager
     *
     * @param custom
     */
    public static synchronized void setPlacesManager(PlacesManager custom) {
        placesManager = custom;
    }

    // -------------------------------------------------------------------------
    // StorageManager
    // -------------------------------------------------------------------------

    private static StorageManager storageManager;

    public static synchronized StorageManager getStorageManager(Context context) {
        if (storageManager == null) {
            storageManager = new ProximityStorage(context);
            // load() runs inside the class lock right after construction, so no caller of this
            // getter receives an unloaded default storage.
            storageManager.load();
        }
        return storageManager;
    }

    /**
     * Replaces the default storage manager
     *
     * @param custom
     */
    public static synchronized void setStorageManager(StorageManager custom) {
        // Factory calls no load() on a storage set here, unlike the default built in
        // getStorageManager().
        storageManager = custom;
    }

    // -------------------------------------------------------------------------
    // TracesManager
    // -------------------------------------------------------------------------

    private static TracesManager tracesManager;

    public static synchronized TracesManager getTracesManager(Context context) {
        if (tracesManager == null) {
            tracesManager = new TracesManagerImpl(context);
        }
        return tracesManager;
    }

    /**
     * Replaces the default traces manager
     *
     * @param custom
     */
    public static synchronized void setTracesManager(TracesManager custom) {
        tracesManager = custom;
    }

    // -------------------------------------------------------------------------
    // ConsentManager
    // -------------------------------------------------------------------------

    private static ConsentManager consentManager;

    public static synchronized ConsentManager getConsentManager(Context context) {
        if (consentManager == null) {
            // Defaults to PreferenceConsentManager; AdvManagerImpl and BeaconareaManagerImpl query
            // isMonitoringAllowed() on it before starting.
            consentManager = new PreferenceConsentManager(context);
        }
        return consentManager;
    }

    /**
     * Replaces the default consent manager
     *
     * @param custom
     */
    public static synchronized void setConsentManager(ConsentManager custom) {
        consentManager = custom;
    }

    // -------------------------------------------------------------------------
    // SharedPreferences
    // -------------------------------------------------------------------------

    private static SharedPreferences sharedPreferences;

    public static synchronized SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            // A single private-mode preferences file for all callers; BeaconareaManagerImpl keeps
            // its last current and average area ids in it.
            sharedPreferences = context.getSharedPreferences("com.zenvebex.proximity.preferences", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Replaces the default shared preferences
     *
     * @param custom
     */
    public static synchronized void setSharedPreferences(SharedPreferences custom) {
        // The replacement is returned to every later caller, including the managers that read and
        // write area state through it.
        sharedPreferences = custom;
    }
}
