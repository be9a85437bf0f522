package com.zenvebex.proximity.manager;

/**
 * This is the entry point for the Wi-Fi networks scanning.
 */
public interface WifinetworkManager {

    /**
     * Refresh all settings from storage and restart any active service.
     */
    void refresh();

    /**
     * @return true if the wifi manager is started, false otherwise
     */
    boolean isStarted();

    /**
     * Request a Wi-Fi scan; the results are matched against the stored networks.
     */
    void startScan();
}
