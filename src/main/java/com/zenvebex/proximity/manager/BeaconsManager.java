package com.zenvebex.proximity.manager;

import java.util.List;

/**
 * This is the entry point for all beacon scanning using the Android BLE connectivity.
 */
public interface BeaconsManager {

    /**
     * Refresh all settings from storage and restart any active service.
     */
    void refresh();

    /**
     * Restart ranging and monitoring of the stored regions.
     */
    void refreshRanging();

    /**
     * Update the background / foreground mode according to the current application state.
     */
    void updateBackgroundMode();

    /**
     * Enabled or disable forced foreground mode.
     *
     * @param foreground true, to force foreground mode false otherwise
     */
    void forceForeground(boolean foreground);

    /**
     * @return the ids of the stored beacons currently in range
     */
    List<String> getRangedBeacons();

    /**
     * @return true if the beacons manager is started, false otherwise
     */
    boolean isStarted();
}
