/*
 * Scans for iBeacon-format beacons in the stored proximity-UUID regions through the AltBeacon
 * BeaconManager, logs each ranged sighting, and turns recent sightings into an averaged proximity
 * for each beacon. startScanning binds the library, and its onBeaconServiceConnect callback sets
 * scan periods, installs the range notifier and starts region monitoring. Ranging callbacks pass
 * beacons to a background task that writes last-seen timestamps to shared preferences and
 * proximity rows to the repository. A handler timer calls updateProximities, which reads those
 * values back, stores changed proximities, rebuilds the ranged-beacon list and reports places
 * entered. stopScanning tears down the regions, the timer and the binding, and refresh runs stop
 * then start.
 */
package com.zenvebex.proximity.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import com.zenvebex.proximity.model.Proximity;
import com.zenvebex.proximity.model.sql.BeaconProximity;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.TimerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

final class BeaconScanner implements BeaconConsumer, BeaconsManager {

    private final Context context;
    private final Handler handler;
    /**
     * Ids of beacons found within the last window. updateProximities rebuilds it under its own
     * lock and getRangedBeacons copies it under the same lock, so a reader never sees a half-built
     * list.
     */
    private final List<String> rangedBeacons;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * A single notifier instance, so onBeaconServiceConnect can remove and re-add it without
     * registering it twice.
     */
    private final RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            processBeaconsInBackground(beacons);
        }
    };

    private BeaconManager beaconManager;
    /**
     * When true, updateBackgroundMode treats the app as foreground even if the lifecycle manager
     * reports background.
     */
    private boolean forcedForeground;
    private boolean started;
    /**
     * At most one live timer: scheduleTimer cancels the previous one before replacing it, and
     * cancelTimer nulls it.
     */
    private Timer rangingTimer;


    BeaconScanner(Context context) {
        this.context = context;
        this.handler = new Handler();
        this.rangedBeacons = Collections.synchronizedList(new ArrayList<String>());
        this.bluetoothAdapter = CompatUtils.getBluetoothAdapter(context);

        // On every Bluetooth adapter state broadcast, regions are re-registered if scanning was
        // started and the adapter is now enabled, so ranging resumes once Bluetooth is back on.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (started && CompatUtils.isEnabled(bluetoothAdapter)) {
                    refreshRanging();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }


    @Override public void refresh() {
        // stopScanning nulls beaconManager, so startScanning fetches the instance again and
        // rebinds, picking up changed configuration, consent or regions.
        stopScanning();
        startScanning();
    }

    void startScanning() {
        if (!isScanAllowed()) return;
        // With no stored regions nothing is bound or scheduled, and started stays false.
        if (Factory.getStorageManager(context).getRegions().size() == 0) return;

        // Only binds when not already bound; a repeated startScanning without a stop just
        // reschedules the timer.
        if (beaconManager == null) {
            beaconManager = BeaconManager.getInstanceForApplication(context);
            // Clearing the parsers first leaves only the iBeacon layout, so other beacon formats
            // are not reported.
            beaconManager.getBeaconParsers().clear();
            // iBeacon layout
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(
                    "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            // Binding completes asynchronously; region monitoring starts in
            // onBeaconServiceConnect, not here.
            beaconManager.bind(this);
        }

        // The timer period follows the lifecycle state only; forcedForeground is applied later
        // through updateBackgroundMode.
        scheduleTimer(Factory.getLifecycleManager().inBackground());
        started = true;
    }

    void stopScanning() {
        // Cleared first, so the Bluetooth receiver's started check fails during teardown and it
        // does not re-register regions.
        started = false;

        // Must run before the unbind below, because stopRegionMonitoring does nothing once
        // beaconManager is null.
        stopRegionMonitoring();
        cancelTimer();

        if (beaconManager != null) {
            beaconManager.unbind(this);
            beaconManager = null;
        }
    }

    @Override public boolean isStarted() {
        return started;
    }

    /**
     * Checks run in order: SDK configuration enabled, consent allows monitoring, Bluetooth enabled
     * in configuration, location permissions, API 18 or later, then BLE support; the first failing
     * check returns false.
     */
    boolean isScanAllowed() {
        if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) return false;
        if (!Factory.getConsentManager(context).isMonitoringAllowed()) return false;
        if (!Factory.getStorageManager(context).getConfigurations().isBluetoothEnabled()) return false;
        if (!CompatUtils.hasLocationPermissions(context)) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        return CompatUtils.isBleAvailable(context);
    }

    @Override
    public void refreshRanging() {
        // Stop then start re-registers every stored region and drops monitored regions that are no
        // longer in storage.
        stopRegionMonitoring();
        startRegionMonitoring();
    }

    void startRegionMonitoring() {
        if (beaconManager != null) {
            try {
                // Each non-empty UUID becomes a region with only the first identifier set and
                // major and minor null, so it matches any beacon carrying that UUID.
                for (String proximityUuid : Factory.getStorageManager(context).getRegions()) {
                    if (!TextUtils.isEmpty(proximityUuid)) {
                        String id = "com.zenvebex.proximity.region." + proximityUuid;
                        // A malformed UUID makes fromString throw; the catch below swallows it,
                        // which also skips every region after it in the loop.
                        UUID uuid = UUID.fromString(proximityUuid);
                        Region region = new Region(id, Identifier.fromUuid(uuid), null, null);
                        // The contains checks avoid starting monitoring or ranging again for a
                        // region that is already active.
                        if (!beaconManager.getMonitoredRegions().contains(region)) {
                            beaconManager.startMonitoringBeaconsInRegion(region);
                        }
                        if (!beaconManager.getRangedRegions().contains(region)) {
                            beaconManager.startRangingBeaconsInRegion(region);
                        }
                    }
                }
            } catch (Throwable ignore) {}
        }
    }

    void stopRegionMonitoring() {
        if (beaconManager != null) {
            try {
                // Iterates over a copy so that stopping regions does not change the collection
                // being iterated. Only monitored regions are visited, and ranging is stopped for
                // the same regions.
                for (Region region : new ArrayList<>(beaconManager.getMonitoredRegions())) {
                    beaconManager.stopMonitoringBeaconsInRegion(region);
                    beaconManager.stopRangingBeaconsInRegion(region);
                }
            } catch (Throwable ignore) {}
        }
    }

    /**
     * The period is 310000 when in background and 6000 otherwise; each tick runs updateProximities
     * through the handler.
     */
    private void scheduleTimer(boolean background) {
        if (rangingTimer != null) rangingTimer.cancel();
        rangingTimer = TimerUtils.start(background ? 310000L : 6000L, handler, new Runnable() {
            @Override public void run() {
                updateProximities();
            }
        });
    }

    private void cancelTimer() {
        if (rangingTimer != null) {
            rangingTimer.cancel();
            rangingTimer = null;
        }
    }

    /**
     * Preference and repository writes run in a background task, off the library's callback
     * thread.
     */
    private void processBeaconsInBackground(final Collection<Beacon> beacons) {
        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
            @Override public void doInBackground() {
                storeBeaconProximities(beacons);
            }
        });
    }

    /**
     * Each beacon is keyed as id1_id2_id3 and looked up in storage, and beacons with no stored id
     * are skipped. Timestamps are applied once for the batch and rows are added together. Any
     * exception is logged and the rest of the batch is dropped.
     */
    void storeBeaconProximities(Collection<Beacon> beacons) {
        try {
            List<BeaconProximity> proximities = new ArrayList<>();
            SharedPreferences.Editor editor = Factory.getSharedPreferences(context).edit();

            for (Beacon beacon : beacons) {
                String beaconHash = String.format(Locale.US, "%s_%s_%s",
                        beacon.getId1(), beacon.getId2(), beacon.getId3());
                String beaconId = Factory.getStorageManager(context).getBeaconId(beaconHash);

                if (beaconId != null) {
                    String key = "com.zenvebex.proximity-1.8.1.preferences.beacons.timestamp." + beaconId;
                    // This last-seen time is what getRecentProximity compares against the window
                    // to decide whether the beacon is present.
                    editor.putLong(key, System.currentTimeMillis());
                    BeaconProximity proximity = new BeaconProximity();
                    proximity.beaconId = beaconId;
                    proximity.ts = System.currentTimeMillis();
                    proximity.distance = beacon.getDistance();
                    proximity.proximity = Proximity.fromDistance(beacon.getDistance());
                    proximities.add(proximity);
                }
            }

            editor.apply();
            Repositories.getBeaconProximityRepository(context).addAll(proximities);

        } catch (Throwable exc) {
            Logger.e("Exception in BeaconManager.onScan()", exc);
        }
    }

    /**
     * Runs on each timer tick. The window is 640000 ms in background and 30000 ms in foreground.
     * For example, a foreground tick at now=1000000 sets minTimestamp=970000, so a beacon last
     * seen at 980000 is present and its average covers rows after 970000.
     */
    void updateProximities() {
        // With Bluetooth off it returns early, leaving stored proximities and the ranged list
        // unchanged.
        if (!CompatUtils.isEnabled(bluetoothAdapter)) return;

        boolean inBackground = Factory.getLifecycleManager().inBackground();
        long now = System.currentTimeMillis();
        long window = inBackground ? 640000 : 30000;
        long minTimestamp = now - window;
        Map<String, String> placeBeacons = new HashMap<>();
        Map<String, com.zenvebex.proximity.model.proximity.Beacon> beacons = new HashMap<>(
                Factory.getStorageManager(context).getBeacons());

        SharedPreferences.Editor editor = Factory.getSharedPreferences(context).edit();

        synchronized (rangedBeacons) {
            rangedBeacons.clear();

            for (Map.Entry<String, com.zenvebex.proximity.model.proximity.Beacon> beacon : beacons.entrySet()) {
                String id = beacon.getKey();
                com.zenvebex.proximity.model.proximity.Beacon model = beacon.getValue();
                Proximity currentProximity = getStoredProximity(id);
                Proximity recentProximity = getRecentProximity(id, minTimestamp);

                if (recentProximity != Proximity.GONE) {
                    rangedBeacons.add(id);
                    // The map is keyed by place, so when several beacons of one place are present,
                    // only the last one iterated is reported. HashMap order is unspecified.
                    placeBeacons.put(model.getPlace(), id);
                }

                // Only changes are written and logged; a beacon leaving the window is written as
                // GONE.
                if (currentProximity != recentProximity) {
                    String key = "com.zenvebex.proximity-1.8.1.preferences.beacons.average-proximity." + id;
                    editor.putInt(key, recentProximity.value);
                    Logger.d("Beacon " + id + " changed proximity from "
                            + currentProximity.label + " to " + recentProximity.label);
                }
            }
        }

        editor.apply();

        // didEnterPlace is called for every place with a present beacon on every tick, not only
        // when something changes.
        for (Map.Entry<String, String> entry : placeBeacons.entrySet()) {
            Factory.getPlacesManager(context).didEnterPlace(entry.getKey(), "beacon", entry.getValue());
        }
    }

    /**
     * Returns GONE unless the last-seen timestamp is newer than minTimestamp; a missing timestamp
     * reads as 0, so a beacon that was never seen is GONE.
     */
    private Proximity getRecentProximity(String beaconId, long minTimestamp) {
        Proximity proximity = Proximity.GONE;
        String key = "com.zenvebex.proximity-1.8.1.preferences.beacons.timestamp." + beaconId;
        long timestamp = Factory.getSharedPreferences(context).getLong(key, 0L);

        if (timestamp > minTimestamp) {
            proximity = Repositories.getBeaconProximityRepository(context)
                    .getAverageBeaconProximityAfter(beaconId, minTimestamp, 5);
        }

        return proximity;
    }

    /**
     * A missing key reads as 0 and is mapped through Proximity.fromInt.
     */
    Proximity getStoredProximity(String beaconId) {
        int value = 0;
        String proximityKey = "com.zenvebex.proximity-1.8.1.preferences.beacons.average-proximity." + beaconId;
        value = Factory.getSharedPreferences(context).getInt(proximityKey, value);
        return Proximity.fromInt(value);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public List<String> getRangedBeacons() {
        synchronized (rangedBeacons) {
            return new ArrayList<>(rangedBeacons);
        }
    }

    /**
     * Called once the bind completes. It sets scan periods in ms: foreground 5000 scanning and
     * 1000 between, background 10000 scanning and 300000 between. The notifier is removed before
     * adding so repeated connects do not register it twice.
     */
    @Override
    public void onBeaconServiceConnect() {
        Logger.v("BeaconsManager.onBeaconServiceConnect()");
        if (beaconManager != null) {
            beaconManager.setForegroundScanPeriod(5000L);
            beaconManager.setForegroundBetweenScanPeriod(1000L);
            beaconManager.setBackgroundScanPeriod(10000L);
            beaconManager.setBackgroundBetweenScanPeriod(300000L);
            beaconManager.removeRangeNotifier(rangeNotifier);
            beaconManager.addRangeNotifier(rangeNotifier);
            startRegionMonitoring();
        }
    }

    /**
     * Forwards the library's bind request to the context; any failure is logged and reported as
     * false.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        try {
            return context.bindService(intent, serviceConnection, flags);
        } catch (Throwable thr) {
            Logger.e("An error occured while binding BeaconManager", thr);
        }

        return false;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (Throwable thr) {
            Logger.e("An error occured while unbinding BeaconManager", thr);
        }
    }

    /**
     * Background means the lifecycle state unless forced foreground. The timer is rescheduled only
     * while started, and the library switches to its background scan periods.
     */
    @Override
    public void updateBackgroundMode() {
        boolean background = Factory.getLifecycleManager().inBackground() && !forcedForeground;
        Logger.v("BeaconsManager.updateBackgroundMode(background=" + background + ")");
        if (started) scheduleTimer(background);
        if (beaconManager != null) beaconManager.setBackgroundMode(background);
    }

    @Override
    public void forceForeground(boolean forceForeground) {
        this.forcedForeground = forceForeground;
        updateBackgroundMode();
    }

}
