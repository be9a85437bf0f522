/*
 * Matches nearby Wi-Fi access points against stored networks to report place entries. start checks
 * configuration, consent and location permission, obtains the system WifiManager and arms the
 * Scheduler's Wi-Fi scan job. The broadcast receiver registered in the constructor reads scan
 * results, and handleScanResults passes each BSSID known to the StorageManager to the
 * PlacesManager. wifiManager also serves as the on/off switch: stop clears it, and both the
 * receiver and startScan do nothing while it is null.
 */
package com.zenvebex.proximity.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;

import java.util.List;

final class WifiScanManager implements WifinetworkManager {
    private final Context context;
    private boolean started;
    private WifiManager wifiManager;

    WifiScanManager(Context context) {
        this.context = context.getApplicationContext();

        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive before start or after stop are ignored, since wifiManager
                // is null then.
                if (wifiManager != null) {
                    try {
                        handleScanResults(wifiManager.getScanResults());
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    boolean canScan() {
        if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
            return false;
        }
        if (!Factory.getConsentManager(context).isMonitoringAllowed()) {
            return false;
        }
        if (!CompatUtils.hasLocationPermissions(context)) {
            return false;
        }
        return true;
    }

    @Override
    public void refresh() {
        stop();
        start();
    }

    void start() {
        if (!canScan()) {
            return;
        }
        try {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (Throwable t) {
            // ignore
        }
        started = true;
        Scheduler.scheduleWifiScan(context);
    }

    void stop() {
        wifiManager = null;
        started = false;
        Scheduler.cancelWifiScan(context);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    void handleScanResults(List<ScanResult> scanResults) {
        // The checks are repeated because configuration, consent or permission may have changed
        // since start.
        if (!canScan()) {
            return;
        }

        if (scanResults == null) {
            return;
        }

        StorageManager storageManager = Factory.getStorageManager(context);
        PlacesManager placesManager = Factory.getPlacesManager(context);

        for (ScanResult scanResult : scanResults) {
            // Only BSSIDs mapped to a stored network id trigger didEnterPlace, with "wifinetwork"
            // as the source; unknown access points are skipped.
            String wifinetworkId = storageManager.getWifinetworkId(scanResult.BSSID);
            if (wifinetworkId != null) {
                placesManager.didEnterPlace(
                        storageManager.getWifinetwork(wifinetworkId).getPlace(),
                        "wifinetwork",
                        wifinetworkId);
            }
        }
    }

    @Override
    public void startScan() {
        try {
            // Skips the request when Wi-Fi is off or start never obtained the manager.
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                wifiManager.startScan();
            }
        } catch (Throwable t) {
            Logger.e("WifiManager.startScan exception " + t.getLocalizedMessage(), t);
        }
    }
}
