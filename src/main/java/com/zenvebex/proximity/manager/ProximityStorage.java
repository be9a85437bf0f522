/*
 * Keeps proximity data (places, wifi networks, geofences, beacons, beaconareas, maps, regions) and
 * app-manager settings (endpoints, configurations) in memory, and persists each as a raw JSON
 * string in shared preferences. At startup load() reads both stored strings and passes them
 * through the same private loaders the server path uses, with saving turned off.
 * parseProximityData and parseAppManagerData then replace that state and write the incoming JSON
 * back, so the next load() rebuilds the same state. Each keyed collection and the region list is
 * cleared and refilled under its own lock, and the getters read under that same lock. Two indexes
 * map a beacon hash or a wifi MAC address back to the key of its entry.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;

import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.appmanager.Endpoints;
import com.zenvebex.proximity.model.proximity.Beacon;
import com.zenvebex.proximity.model.proximity.Beaconarea;
import com.zenvebex.proximity.model.proximity.Geofence;
import com.zenvebex.proximity.model.proximity.Map;
import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.model.proximity.Wifinetwork;
import com.zenvebex.proximity.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proximity Storage.
 */
final class ProximityStorage implements StorageManager {

    // region class properties
    /**
     * Android context.
     */
    private final Context context;

    /**
     * Beacons list.
     */
    private final HashMap<String, Beacon> beacons;

    /**
     * Beacons ID list.
     */
    private final HashMap<String, String> beaconIds;

    /**
     * Beaconareas list.
     */
    private final HashMap<String, Beaconarea> beaconareas;

    /**
     * Endpoints.
     */
    private final Endpoints endpoints;

    /**
     * Configurations.
     */
    private final Configurations configurations;

    /**
     * Geofences list.
     */
    private final HashMap<String, Geofence> geofences;

    /**
     * Maps list.
     */
    private final HashMap<String, Map> maps;

    /**
     * Places list.
     */
    private final HashMap<String, Place> places;

    /**
     * Regions list.
     */
    private final List<String> regions;

    /**
     * WifiNetworks list.
     */
    private final HashMap<String, Wifinetwork> wifinetworks;

    /**
     * WifiNetworks ID list.
     */
    private final HashMap<String, String> wifinetworkIds;
    // endregion

    /**
     * Class constructor.
     *
     * @param context
     *   Android context
     */
    ProximityStorage(Context context){
        // Every collection except regions is a plain HashMap, guarded by synchronized blocks on
        // the map itself (the ID indexes on the map they index); regions is a synchronized list.
        this.context = context;

        // Endpoints and configurations are created once and later updated in place rather than
        // replaced, so any reference a caller already holds sees later reloads.
        this.endpoints = new Endpoints();
        this.configurations = new Configurations();
        this.places = new HashMap<>();
        this.wifinetworks = new HashMap<>();
        this.wifinetworkIds = new HashMap<>();
        this.beacons = new HashMap<>();
        this.beaconIds = new HashMap<>();
        this.beaconareas = new HashMap<>();
        this.geofences = new HashMap<>();
        this.maps = new HashMap<>();
        // The region list is wrapped as synchronized, but its methods still lock it explicitly for
        // clear-and-refill and for copying, because those steps span more than one call.
        this.regions = Collections.synchronizedList(new ArrayList<String>());
    }

    /* **********************************************************************
     * Overrides {@link StorageManager}
     * ********************************************************************** */

    // region StorageManager methods
    @Override
    public void load() {
        // App-manager data is loaded before proximity data. An absent preference falls back to the
        // empty string given here. Passing false keeps the loader from writing the value it just
        // read back to the same preference.
        this.loadAppManagerData(
                new RemoteObject(
                        Factory.getSharedPreferences(this.context).getString(
                                "com.zenvebex.proximity-1.8.1.preferences.storage.APPMANAGER_DATA", ""
                        )
                ),
                false
        );

        // Proximity data is read from its own preference key, which is also the key
        // loadProximityData writes when called with save set to true.
        this.loadProximityData(
                new RemoteObject(
                        Factory.getSharedPreferences(this.context).getString(
                                "com.zenvebex.proximity-1.8.1.preferences.storage.PROXIMITY_DATA", ""
                        )
                ),
                false
        );

        // These counts are read after the loaders have returned, so they show the state left by
        // both loaders.
        Logger.v(this.places.size()        + " places loaded from storage");
        Logger.v(this.geofences.size()     + " geofences loaded from storage");
        Logger.v(this.wifinetworks.size()  + " wifinetworks loaded from storage");
        Logger.v(this.wifinetworkIds.size() + " wifinetwork IDs loaded from storage");
        Logger.v(this.regions.size()       + " regions loaded from storage");
        Logger.v(this.beacons.size()       + " beacons loaded from storage");
        Logger.v(this.beaconIds.size()      + " beacon IDs loaded from storage");
        Logger.v(this.beaconareas.size()   + " beaconareas loaded from storage");
        Logger.v(this.maps.size()      + " maps loaded from storage");
    }

    @Override
    public void parseProximityData(RemoteObject data) {
        // Passing true makes the loader store this payload, so it becomes what load() restores on
        // the next start.
        this.loadProximityData(data, true);

        Logger.v(this.places.size()        + " places loaded from server");
        Logger.v(this.geofences.size()     + " geofences loaded from server");
        Logger.v(this.wifinetworks.size()  + " wifinetworks loaded from server");
        Logger.v(this.wifinetworkIds.size() + " wifinetwork IDs loaded from server");
        Logger.v(this.regions.size()       + " regions loaded from server");
        Logger.v(this.beacons.size()       + " beacons loaded from server");
        Logger.v(this.beaconIds.size()      + " beacon IDs loaded from server");
        Logger.v(this.beaconareas.size()   + " beaconareas loaded from server");
        Logger.v(this.maps.size()      + " maps loaded from server");
    }

    /**
     * Parses Proximity data.
     *
     * @param data
     *   Data to parse
     * @param save
     *   <code>true</code> to save data in the shared preferences, <code>false</code> otherwise
     */
    private void loadProximityData(RemoteObject data, boolean save){
        // Each section follows the same pattern: take the collection's lock, clear it, then
        // rebuild it from the JSON object of the same name. Readers therefore never see a
        // half-filled collection. Sections are swapped one after another, so between two sections
        // the data can mix old and new.
        synchronized (this.places) {
            this.places.clear();
            JSONObject places = data.getJSONObject("places");
            JSONArray names = places.names();

            // A JSON object with no keys gives null names, which leaves the collection empty after
            // the clear.
            if(names != null) {
                for(int i = 0; i < names.length(); i++){
                    String name = names.optString(i);
                    if(name != null){
                        // optJSONObject returns null for a value that is not a JSON object, so
                        // such entries are skipped rather than failing the whole load.
                        JSONObject item = places.optJSONObject(name);
                        if(item != null){
                            this.places.put(name, new Place(item));
                        }
                    }
                }
            }
        }

        // The MAC-address index is cleared and filled inside the wifinetworks lock, the same lock
        // getWifinetworkId takes, so the map and its index always change together.
        synchronized (this.wifinetworks) {
            this.wifinetworkIds.clear();
            this.wifinetworks.clear();

            JSONObject wifinetworks = data.getJSONObject("wifinetworks");
            JSONArray names = wifinetworks.names();

            if(names != null) {
                for(int i = 0; i < names.length(); i++){
                    String name = names.optString(i);
                    if(name != null){
                        JSONObject item = wifinetworks.optJSONObject(name);
                        if(item != null){
                            Wifinetwork wifinetwork = new Wifinetwork(item);
                            // The index maps MAC address to entry key. If two entries share a MAC,
                            // for example keys "a" and "b", both stay in wifinetworks, but the
                            // index keeps only whichever of the two was put last.
                            this.wifinetworkIds.put(wifinetwork.getMacaddress(), name);
                            this.wifinetworks.put(name, wifinetwork);
                        }
                    }
                }
            }
        }

        // Geofences are rebuilt the same way as places, keyed by their JSON key.
        synchronized (this.geofences) {
            this.geofences.clear();
            JSONObject geofences = data.getJSONObject("geofences");
            JSONArray names = geofences.names();

            if(names != null) {
                for(int i = 0; i < names.length(); i++){
                    String name = names.optString(i);
                    if(name != null){
                        JSONObject item = geofences.optJSONObject(name);
                        if(item != null){
                            this.geofences.put(name, new Geofence(item));
                        }
                    }
                }
            }
        }

        // The beacon map and its hash index are both cleared under the beacons lock before
        // refilling, matching the lock used by getBeaconsIds and getBeaconId.
        synchronized (this.beacons) {
            this.beacons.clear();
            this.beaconIds.clear();
            JSONObject beacons = data.getJSONObject("beacons");
            JSONArray names = beacons.names();

            if(names != null) {
                for(int i = 0; i < names.length(); i++){
                    String name = names.optString(i);
                    if(name != null){
                        JSONObject item = beacons.optJSONObject(name);
                        if(item != null){
                            Beacon beacon = new Beacon(item);
                            // As with wifi MACs, a hash shared by two beacons resolves to the key
                            // put last, while both beacons remain in the beacon map.
                            this.beaconIds.put(beacon.getHash(), name);
                            this.beacons.put(name, beacon);
                        }
                    }
                }
            }
        }

        // Beaconareas are keyed by their JSON key, which getBeaconareaPlace uses as the beaconarea
        // ID.
        synchronized (this.beaconareas) {
            this.beaconareas.clear();
            JSONObject beaconareas = data.getJSONObject("beaconareas");
            JSONArray names = beaconareas.names();

            if(names != null) {
                for(int i = 0; i < names.length(); i++){
                    String name = names.optString(i);
                    if(name != null){
                        JSONObject item = beaconareas.optJSONObject(name);
                        if(item != null){
                            this.beaconareas.put(name, new Beaconarea(item));
                        }
                    }
                }
            }
        }

        // Maps are keyed by their JSON key, which is the value getBeaconareaPlace looks up from a
        // beaconarea's map field.
        synchronized (this.maps) {
            this.maps.clear();
            JSONObject maps = data.getJSONObject("maps");
            JSONArray names = maps.names();

            if(names != null) {
                for(int i = 0; i < names.length(); i++){
                    String name = names.optString(i);
                    if(name != null){
                        JSONObject item = maps.optJSONObject(name);
                        if(item != null){
                            this.maps.put(name, new Map(item));
                        }
                    }
                }
            }
        }

        // Regions are a plain list of strings, replaced wholesale like the keyed collections.
        synchronized (this.regions) {
            this.regions.clear();
            this.regions.addAll(data.getStringArrayList("regions"));
        }

        // The whole incoming payload is saved as one JSON string, not the parsed objects. apply()
        // writes asynchronously, so the in-memory state is updated before the preference is.
        if(save){
            Factory.getSharedPreferences(this.context).edit()
                    .putString("com.zenvebex.proximity-1.8.1.preferences.storage.PROXIMITY_DATA", data.toJSONString())
                    .apply();
        }
    }

    @Override
    public void parseAppManagerData(RemoteObject data) {
        // Passing true stores the payload so load() can restore these endpoints and configurations
        // without a server call.
        this.loadAppManagerData(data, true);
    }

    /**
     * Parses AppManager data.
     *
     * @param data
     *   Data to parse
     * @param save
     *   <code>true</code> to save data in the shared preferences, <code>false</code> otherwise
     */
    private void loadAppManagerData(RemoteObject data, boolean save){
        // The endpoints object is read before taking the lock, so only the four setter calls run
        // under it.
        RemoteObject endpoints = data.getRemoteObject("endpoints");
        // The four setters run together under the endpoints lock, so a holder that reads under the
        // same lock never sees a mix of old and new URLs.
        synchronized (this.endpoints){
            this.endpoints.setOptout(endpoints.getString("optout"));
            this.endpoints.setPlaces(endpoints.getString("places"));
            this.endpoints.setTraces(endpoints.getString("traces"));
            this.endpoints.setPads(endpoints.getString("pads"));
        }

        // Configurations are filled in place through loadFrom rather than replaced, keeping the
        // instance returned by getConfigurations current.
        synchronized (this.configurations){
            this.configurations.loadFrom(data.getRemoteObject("configurations"));
        }

        // The app-manager payload is persisted under its own key, separate from the proximity
        // payload.
        if(save){
            Factory.getSharedPreferences(this.context).edit()
                    .putString(
                            "com.zenvebex.proximity-1.8.1.preferences.storage.APPMANAGER_DATA",
                            data.toJSONString()
                    )
                    .apply();
        }
    }

    @Override
    public HashMap<String, Place> getPlaces() {
        synchronized (this.places){
            // Returns a new map built under the lock. Adding or removing entries in it does not
            // touch the store, but the Place values are the stored objects.
            return new HashMap<>(this.places);
        }
    }

    @Override
    public Place getPlace(String name) {
        synchronized (this.places){
            // Single lookups return the stored object itself, or null when the name is unknown.
            return this.places.get(name);
        }
    }

    @Override
    public HashMap<String, Geofence> getGeofences() {
        synchronized (this.geofences){
            return new HashMap<>(this.geofences);
        }
    }

    @Override
    public Geofence getGeofence(String name) {
        synchronized (this.geofences){
            return this.geofences.get(name);
        }
    }

    @Override
    public HashMap<String, Wifinetwork> getWifinetworks() {
        synchronized (this.wifinetworks) {
            // This returns a copy made under the lock, as reloads clear and refill the map.
            return new HashMap<>(this.wifinetworks);
        }
    }

    @Override
    public Wifinetwork getWifinetwork(String name) {
        synchronized (this.wifinetworks){
            return this.wifinetworks.get(name);
        }
    }

    @Override
    public String getWifinetworkId(String macAddress) {
        // The lock is wifinetworks, not the index map, because loadProximityData rebuilds the
        // index under that lock.
        synchronized (this.wifinetworks){
            return this.wifinetworkIds.get(macAddress);
        }
    }

    @Override
    public HashMap<String, Beacon> getBeacons() {
        // Beacons and both beacon getters share the beacons lock, which also guards beaconIds.
        synchronized (this.beacons){
            return new HashMap<>(this.beacons);
        }
    }

    @Override
    public Beacon getBeacon(String name) {
        synchronized (this.beacons){
            return this.beacons.get(name);
        }
    }

    @Override
    public HashMap<String, String> getBeaconsIds() {
        synchronized (this.beacons){
            // Gives a copy of the whole hash-to-key index, so a caller can resolve many hashes
            // without taking the lock for each one.
            return new HashMap<>(this.beaconIds);
        }
    }

    @Override
    public String getBeaconId(String hash) {
        synchronized (this.beacons){
            // Returns the beacon key for a hash, or null when no beacon loaded in the last reload
            // had that hash.
            return this.beaconIds.get(hash);
        }
    }

    @Override
    public HashMap<String, Beaconarea> getBeaconareas() {
        synchronized (this.beaconareas){
            return new HashMap<>(this.beaconareas);
        }
    }

    @Override
    public Beaconarea getBeaconarea(String name) {
        synchronized (this.beaconareas){
            return this.beaconareas.get(name);
        }
    }

    @Override
    public HashMap<String, Map> getMaps() {
        synchronized (this.maps){
            return new HashMap<>(this.maps);
        }
    }

    @Override
    public Map getMap(String name) {
        synchronized (this.maps){
            return this.maps.get(name);
        }
    }

    @Override
    public List<String> getRegions() {
        synchronized (this.regions) {
            // The copy is made while the list is locked, so it cannot catch the list between clear
            // and addAll.
            return new ArrayList<>(this.regions);
        }
    }

    @Override
    public Endpoints getEndpoints() {
        synchronized (this.endpoints){
            // Returns the live shared instance, not a snapshot. The lock covers only handing over
            // the reference, so later reads by the caller are not ordered with a reload.
            return this.endpoints;
        }
    }

    @Override
    public Configurations getConfigurations() {
        synchronized (this.configurations){
            // As with endpoints, the caller gets the instance that loadFrom updates in place.
            return this.configurations;
        }
    }

    @Override
    public String getBeaconareaPlace(String beaconareaId) {
        // Resolves the place through the beaconarea's map
        Beaconarea beaconarea = getBeaconarea(beaconareaId);
        // The result is null when either the beaconarea or its map is unknown.
        if(beaconarea != null){
            // Each lookup takes its own lock in turn, so the beaconarea and the map are read
            // separately. For beaconarea "x" pointing to map "m", the result is m's place, or null
            // if "m" is not stored.
            Map map = getMap(beaconarea.getMap());
            if(map != null){
                return map.getPlace();
            }
        }

        // Reached when the beaconarea ID or its map key has no entry.
        return null;
    }
    // endregion
}
