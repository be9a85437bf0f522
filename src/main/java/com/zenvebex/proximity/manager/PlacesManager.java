package com.zenvebex.proximity.manager;

/**
 * This is the entry point for the in place state of the stored places.
 */
public interface PlacesManager {

    /**
     * Refresh all settings from storage and restart any active service.
     */
    void refresh();

    /**
     * @return true if the places manager is started, false otherwise
     */
    boolean isStarted();

    /**
     * A place was detected.
     *
     * @param placeId    the place id
     * @param detectedBy the source: geofence, beacon or wifinetwork
     * @param sourceId   the id of the geofence, beacon or Wi-Fi network
     */
    void didEnterPlace(String placeId, String detectedBy, String sourceId);

    /**
     * Leave the places not detected for a while.
     */
    void refreshPlacesStatus();
}
