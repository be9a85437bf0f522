package com.zenvebex.proximity.manager;

import android.location.Location;

import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;

/**
 * This the entry point for all traces management.
 */
public interface TracesManager {

    /**
     * Callback called when transmission is completed.
     *
     * @param success is true if all traces were successfully transmitted.
     */
    interface SendCompletionListener {
        /**
         * Called once per send. The value is false when at least one persisted trace could not be
         * transmitted.
         */
        void onComplete(boolean success);
    }

    /**
     * Refresh all settings from storage and restart any active service.
     */
    void refresh();

    /**
     * @return true if geographic tracing is started, false otherwise.
     */
    boolean isStarted();

    /**
     * Creates a location trace using given location
     * @param location
     */
    void traceLocation(Location location);

    /**
     * Creates an enter or exit trace for a near places
     *
     * @param placeId
     * @param geofenceId
     * @param enter
     */
    void traceNearPlaceEvent(String placeId, String geofenceId, boolean enter);

    /**
     * Creates an enter or exit trace for a place
     *
     * @param placeId
     * @param enter
     * @param source ('geofence', 'beacon', 'wifinetwork')
     * @param sourceId (geofenceId, beaconId or wifinetworkId)
     */
    void traceInPlaceEvent(String placeId, boolean enter, String source, String sourceId);

    /**
     * Creates an enter or exit trace for a beaconarea
     *
     * @param placeId
     * @param beaconareaId
     * @param enter
     */
    void traceInAreaEvent(String placeId, String beaconareaId, boolean enter);

    /**
     * Creates an ADV notification trace
     *
     * @param adv
     */
    void traceAdvNotification(Adv adv);

    /**
     * Creates an ADV impression trace
     *
     * @param adv
     * @param content
     */
    void traceAdvImpression(Adv adv, Content content);

    /**
     * Creates an ADV conversion trace
     *
     * @param adv
     * @param content
     */
    void traceAdvConversion(Adv adv, Content content);

    /**
     * Creates a Session Start trace
     */
    void traceSessionStart();

    /**
     * Creates a Session End trace
     */
    void traceSessionEnd();

    /**
     * Creates a Consent Change trace
     *
     * @param vendorId
     * @param active
     * @param consentString
     * @param consentVendorDictionary
     */
    void traceConsentChange(int vendorId, boolean active, String consentString,  String consentVendorDictionary);

    /**
     * Triggers the process of sending all persisted traces.
     * @param listener for completion notification
     */
    void send(SendCompletionListener listener);

}
