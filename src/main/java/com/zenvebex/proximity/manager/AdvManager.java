package com.zenvebex.proximity.manager;

/**
 * This is the entry point for the advertising requests made for proximity events.
 */
public interface AdvManager {

    /**
     * Refresh all settings from storage and restart any active service.
     */
    void refresh();

    /**
     * @return true if the adv manager is started, false otherwise
     */
    boolean isStarted();

    /**
     * Queue a proximity event for an ADV request.
     *
     * @param type    the event type: inplace, nearplace or inarea
     * @param enter   true on enter, false on exit
     * @param placeId the place id
     * @param areaId  the beacon area id, null unless the type is inarea
     */
    void queue(String type, boolean enter, String placeId, String areaId);
}
