package com.zenvebex.proximity.manager;

import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.appmanager.Endpoints;
import com.zenvebex.proximity.model.proximity.Beacon;
import com.zenvebex.proximity.model.proximity.Beaconarea;
import com.zenvebex.proximity.model.proximity.Geofence;
import com.zenvebex.proximity.model.proximity.Map;
import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.model.proximity.Wifinetwork;

import java.util.HashMap;
import java.util.List;

/**
 * Interface of storage layer
 */
public interface StorageManager {

    /**
     * Loads all data from storage.
     */
    void load();

    /**
     * @return all remote configuration
     */
    Configurations getConfigurations();

    /**
     * @return remote API endpoints
     */
    Endpoints getEndpoints();

    /**
     * @return array of region entry identifiers
     */
    List<String> getRegions();

    /**
     * @return map of maps
     */
    HashMap<String, Map> getMaps();

    /**
     * @return map of places
     */
    HashMap<String, Place> getPlaces();

    /**
     * @return map of geofences
     */
    HashMap<String, Geofence> getGeofences();

    /**
     * @return map of beaconareas
     */
    HashMap<String, Beaconarea> getBeaconareas();

    /**
     * @return map of beacons
     */
    HashMap<String, Beacon> getBeacons();

    /**
     * @return map of wifinetworks
     */
    HashMap<String, Wifinetwork> getWifinetworks();

    /**
     * @return map of monitored beacon identifiers with internal ids
     */
    HashMap<String, String> getBeaconsIds();

    /**
     * @param remoteId
     * @return external beacon identifier
     */
    String getBeaconId(String remoteId);

    /**
     * @param remoteBeaconareaId
     * @return place identifier of the beaconarea or null
     */
    String getBeaconareaPlace(String remoteBeaconareaId);

    /**
     * Returns the external monitored wifi network identifier
     *
     * @param remoteId
     * @return string
     */
    String getWifinetworkId(String remoteId);

    /**
     * Returns the map object for given identifier
     *
     * @param remoteId
     * @return Map object
     */
    Map getMap(String remoteId);

    /**
     * Returns the place object for given identifier
     *
     * @param remoteId
     * @return Place object
     */
    Place getPlace(String remoteId);

    /**
     * Returns the geofence object for given identifier
     *
     * @param remoteId
     * @return Geofence object
     */
    Geofence getGeofence(String remoteId);

    /**
     * Returns the beaconarea object for given identifier
     *
     * @param remoteId
     * @return Beaconarea object
     */
    Beaconarea getBeaconarea(String remoteId);

    /**
     * Returns the Beacon object for given identifier
     *
     * @param remoteId
     * @return Beacon object
     */
    Beacon getBeacon(String remoteId);

    /**
     * Returns the wifinetwork object for given identifier
     *
     * @param remoteId
     * @return Wifinetwork object
     */
    Wifinetwork getWifinetwork(String remoteId);

    /**
     * Processes app-manager received data.
     *
     * @param data from server
     */
    void parseAppManagerData(RemoteObject data);

    /**
     * Processes proximities-data received data.
     *
     * @param data from server
     */
    void parseProximityData(RemoteObject data);

}
