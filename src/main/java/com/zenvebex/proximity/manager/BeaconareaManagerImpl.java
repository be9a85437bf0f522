package com.zenvebex.proximity.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.proximity.Beacon;
import com.zenvebex.proximity.model.sql.Beaconarea;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.TimerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * Beaconareas management using Android BLE connectivity.
 */
final class BeaconareaManagerImpl implements BeaconareaManager {

    private final Handler handler = new Handler();
    private final Context context;

    private final BluetoothAdapter bluetoothAdapter;
    private Timer timer; // the next scan (timer)
    private boolean started;
    private boolean forcedForeground;

    BeaconareaManagerImpl(Context context) {
        this.context = context;
        this.bluetoothAdapter = CompatUtils.getBluetoothAdapter(context);
    }

    /**
     * Every condition must hold: API 18 or higher, SDK enabled, consent, Bluetooth and beaconareas
     * enabled in settings, a location permission and BLE available.
     */
    boolean canStartBeaconareas() {

        // Checks if the device supports BLE (API >= 18)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        // Checks if the SDK is active
        if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
            return false;
        }
        // Checks if user gave his consent to be monitored
        if (!Factory.getConsentManager(context).isMonitoringAllowed()) return false;

        // Checks ble scan is enabled
        if (!Factory.getStorageManager(context).getConfigurations().isBluetoothEnabled()) {
            return false;
        }
        // Checks beaconarea feature is enabled
        if (!Factory.getStorageManager(context).getConfigurations().isBeaconareasEnabled()) {
            return false;
        }
        // Checks at least one location permission is given
        if (!CompatUtils.hasLocationPermissions(context)) {
            return false;
        }
        // Checks if BLE is available
        if (!CompatUtils.isBleAvailable(context)) {
            return false;
        }
        return true;
    }

    /**
     * Refresh all settings from storage and restart any active service.
     */
    @Override
    public void refresh() {
        // Stop then start so the scan interval and checks pick up the refreshed configuration.
        stop();
        start();
    }

    /**
     * Starts beaconarea monitoring and computing.
     */
    void start() {
        if (!canStartBeaconareas()) {
            return;
        }
        started = true;
        if (timer != null) {
            timer.cancel();
        }
        // The first interval depends on whether the app is in background at start time, unless
        // the foreground is forced.
        scheduleScan(Factory.getLifecycleManager().inBackground() && !forcedForeground);
    }

    /**
     * Stops any active processing and scheduling.
     */
    void stop() {
        started = false;
        cancelTimer();
    }

    private void scheduleScan(boolean background) {
        if (timer != null) {
            timer.cancel();
        }
        // Scan every 310 s in background and every 6 s in foreground. Any previous timer is
        // cancelled first, so only one schedule is live.
        timer = TimerUtils.start(background ? 1000 * 310 : 1000 * 6, handler, new Runnable() {
            @Override
            public void run() {
                updateCurrentArea();
            }
        });
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * @return true if beaconarea monitoring is started, false otherwise.
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Updates beaconareas based on computing mode (current, average...).
     */
    void updateCurrentArea() {

        // With Bluetooth off the tick neither stores entries nor traces changes, so the last
        // traced area stays recorded.
        if (!CompatUtils.isEnabled(bluetoothAdapter)) {
            return;
        }
        // unbox current nearest beacons
        List<String> beacons = Factory.getBeaconsManager(context).getRangedBeacons();

        // unbox environment rules
        Configurations configurations = Factory.getStorageManager(context).getConfigurations();
        Mode mode = configurations.getBeaconareasMode();
        boolean position = configurations.isBeaconareasPositionEnabled();
        // Configured in seconds, e.g. 30 becomes 30000 ms for the average window.
        int timeout = configurations.getBeaconareasTimeout() * 1000;

        // collect the ranged beacons having a known distance and position
        List<Beacon> byProximity = new ArrayList<>();
        final Map<String, Double> proximities = new HashMap<>();
        for (String beaconId : beacons) {
            Beacon beacon = Factory.getStorageManager(context).getBeacon(beaconId);
            double proximity = Repositories.getBeaconProximityRepository(context).getDistance(beaconId);
            // A beacon is kept only when its distance is known (not negative), it exists in
            // storage and it has both x and y. Only kept beacons have an entry in proximities,
            // which the comparator relies on.
            if (proximity >= 0 && beacon != null && beacon.getPosition().length == 2) {
                byProximity.add(beacon);
                proximities.put(beaconId, proximity);
            }
        }
        // sort by distance ascending
        Collections.sort(byProximity, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon beacon, Beacon beacon2) {
                // Ascending distance, so later steps can take the nearest beacons first.
                return proximities.get(beacon.getId()).compareTo(proximities.get(beacon2.getId()));
            }
        });

        // find the best area entry for current request
        String beaconareaId = findBestArea(byProximity, proximities);

        // store the current beaconarea entry
        if (beaconareaId != null) {
            // compute the position inside the area
            double[] position2D = new double[]{-1.0f, -1.0f};
            // Without position support, or with fewer than 3 area beacons, x and y stay -1.
            if (position) {
                position2D = computeAreaPosition(byProximity, proximities, beaconareaId);
            }
            Beaconarea currentArea = new Beaconarea();
            currentArea.beaconareaId = beaconareaId;
            currentArea.ts = System.currentTimeMillis();
            currentArea.x = position2D[0];
            currentArea.y = position2D[1];
            Repositories.getBeaconareaRepository(context).addCurrent(currentArea);
        }

        // trace the change of the best-entry beaconarea
        if (mode == Mode.MODE_CURRENT) {
            // The key includes the SDK version string. A different key reads null, which is
            // treated as entering the area fresh.
            String oldBeaconarea = Factory.getSharedPreferences(context).getString("com.zenvebex.proximity-1.8.1.preferences.beaconareas.current",  null);
            // Only a change is traced, including a move to or from no area (null).
            if (!CompatUtils.compare(oldBeaconarea, beaconareaId)) {
                Logger.i(String.format(Locale.US,
                        "Moved from area %s to area %s with mode : current", oldBeaconarea, beaconareaId));
                traceAreaChange(oldBeaconarea, beaconareaId);
                Factory.getSharedPreferences(context).edit().putString("com.zenvebex.proximity-1.8.1.preferences.beaconareas.current", beaconareaId).apply();
            }
            // In current mode the average entries are neither computed nor stored.
            return; // our work is done !
        }
        // the average beaconarea is computed from the current entries within the timeout
        String averageBeaconareaId = Repositories.getBeaconareaRepository(context).getCurrentAfter(System.currentTimeMillis() - timeout);
        if (averageBeaconareaId != null) {
            double[] position2D = new double[]{-1.0f, -1.0f};
            if (position) {
                position2D = computeAreaPosition(byProximity, proximities, averageBeaconareaId);
            }
            Beaconarea averageArea = new Beaconarea();
            averageArea.beaconareaId = averageBeaconareaId;
            averageArea.ts = System.currentTimeMillis();
            averageArea.x = position2D[0];
            averageArea.y = position2D[1];
            Repositories.getBeaconareaRepository(context).addAverage(averageArea);
        }
        // trace the change of the best-entry beaconarea
        if (mode == Mode.MODE_AVERAGE) {
            // Average mode keeps its own last-area key, separate from current mode.
            String oldBeaconarea = Factory.getSharedPreferences(context).getString("com.zenvebex.proximity-1.8.1.preferences.beaconareas.average",  null);
            if (!CompatUtils.compare(oldBeaconarea, averageBeaconareaId)) {
                Logger.i(String.format(Locale.US,
                        "Moved from area %s to area %s with mode : average", oldBeaconarea, averageBeaconareaId));
                traceAreaChange(oldBeaconarea, averageBeaconareaId);
                Factory.getSharedPreferences(context).edit().putString("com.zenvebex.proximity-1.8.1.preferences.beaconareas.average", averageBeaconareaId).apply();
            }
        }
    }

    /**
     * Exit is traced and queued before enter. A null side is skipped, so the first area only
     * produces an enter and losing all areas only produces an exit.
     */
    private void traceAreaChange(String oldBeaconarea, String beaconareaId) {
        if (oldBeaconarea != null) {
            String placeId = Factory.getStorageManager(context).getBeaconareaPlace(oldBeaconarea);
            Factory.getTracesManager(context).traceInAreaEvent(placeId, oldBeaconarea, false);
            Factory.getAdvManager(context).queue("inarea", false, placeId, oldBeaconarea);
        }
        if (beaconareaId != null) {
            String placeId = Factory.getStorageManager(context).getBeaconareaPlace(beaconareaId);
            Factory.getTracesManager(context).traceInAreaEvent(placeId, beaconareaId, true);
            Factory.getAdvManager(context).queue("inarea", true, placeId, beaconareaId);
        }
    }

    /**
     * Computes and returns the area entry with given rules.
     *
     * @param beacons list of beacons found in ranging
     * @param proximities array of beacon id => proximity
     * @return best area
     */
    static String findBestArea(List<Beacon> beacons, Map<String, Double> proximities) {

        // sum the distances of the beacons of each beaconarea
        Map<String, Integer> totalMap = new HashMap<>();
        // Per area, the running sum of the counted beacon distances. totalMap holds how many were
        // counted.
        Map<String, Double> sumMap = new HashMap<>();
        for (Beacon beacon : beacons) {
            for (String beaconareaId : beacon.getBeaconareas()) {
                // get total
                int beaconareaTotal = totalMap.containsKey(beaconareaId) ? totalMap.get(beaconareaId) : 0;
                double beaconareaSum = sumMap.containsKey(beaconareaId) ? sumMap.get(beaconareaId) : 0;
                // Each beacon adds to every area it belongs to, so shared beacons count for
                // several areas.
                beaconareaSum += proximities.get(beacon.getId());
                beaconareaTotal++;
                // consider the first 2 beacons of each area only
                if (beaconareaTotal < 3) {
                    sumMap.put(beaconareaId, beaconareaSum);
                    totalMap.put(beaconareaId, beaconareaTotal);
                }
            }
        }
        HashMap<String, Double> averageMap = new HashMap<>();
        // compute the average distance of each area
        for (Map.Entry<String, Double> sumEntry : sumMap.entrySet()) {
            String areaId = sumEntry.getKey();
            double sum = sumEntry.getValue();
            int beaconareaTotal = totalMap.containsKey(areaId) ? totalMap.get(areaId) : 0;
            if (beaconareaTotal > 0) {
                // Average of at most two distances, e.g. area A at 1.0 and 3.0 gives 2.0, while
                // area B with one beacon at 1.5 gives 1.5.
                averageMap.put(areaId, sum / beaconareaTotal);
            }
        }
        // and at last we consider and return entryId to be the best available
        Map.Entry<String, Double> bestArea = null;
        for (Map.Entry<String, Double> averageEntry : averageMap.entrySet()) {
            // The lowest average wins, so B wins in the example. On equal averages the first one
            // met in HashMap order is kept.
            if (bestArea == null || averageEntry.getValue() < bestArea.getValue()) {
                bestArea = averageEntry;
            }
        }
        // An empty beacon list yields null, which means no area.
        return bestArea != null ? bestArea.getKey() : null;
    }

    @Override
    public void updateBackgroundMode() {
        // Forced foreground overrides the background state and keeps the 6 s interval.
        boolean background = Factory.getLifecycleManager().inBackground() && !forcedForeground;
        Logger.v("BeaconareaManager.updateBackgroundMode(background=" + background + ")");
        if (started) {
            // Rescheduling only happens while started, so a stopped manager is never restarted
            // here.
            scheduleScan(background);
        }
    }

    @Override
    public void forceForeground(boolean value) {
        // The flag is kept even while stopped, and start() reads it.
        forcedForeground = value;
        updateBackgroundMode();
    }

    /**
     * Computes the position from entry beacons.
     *
     * @param beacons found near used beacons
     * @param proximities list of beacon id => proximity
     * @param beaconareaId entry beaconarea
     * @return position as an array of x,y coordinates
     */
    private static double[] computeAreaPosition(List<Beacon> beacons, Map<String, Double> proximities, String beaconareaId) {
        double[] position = new double[]{-1.0f, -1.0f};

        // collect the beacons belonging to the area
        List<Beacon> selected = new ArrayList<>();
        for (Beacon beacon1 : beacons) {
            // Selection keeps the distance order, so the weighting below uses the three nearest
            // beacons of the area.
            if (beacon1.getBeaconareas().contains(beaconareaId)) {
                selected.add(beacon1);
            }
        }
        if (selected.size() >= 3) {
            position = weightedPosition(selected, proximities);
        }
        return position;
    }

    /**
     * Computes the weighted position from entry beacons.
     *
     * @param beacons found near used beacons
     * @param proximities list of beacon id => proximity
     * @return position as an array of x,y coordinates
     */
    private static double[] weightedPosition(List<Beacon> beacons, Map<String, Double> proximities) {
        float x = 0, y = 0; // accumulator for x, y coordinates
        double s = 0;
        // first loop over the 3 beacons to compute the denominator
        for (int n = 0; n < beacons.size() && n < 3; n++) {
            // Sum of inverse distances over at most the first 3 beacons. Distances 1, 2 and 4 give
            // 1 + 0.5 + 0.25 = 1.75.
            s += 1f / (proximities.get(beacons.get(n).getId()));
        }
        // then lets loop among the beacons again to compute x,y coordinates
        for (int n = 0; n < beacons.size() && n < 3; n++) {
            Beacon beacon = beacons.get(n);
            double d = proximities.get(beacon.getId()) * s;
            // The weight is (1/distance)/s, so the three weights add up to 1. In the example they
            // are 0.571, 0.286 and 0.143, and the nearest beacon pulls the point closest.
            double a = (d != 0) ? 1f / d : 0;
            double[] position = beacon.getPosition();
            if (position.length == 2) {
                x += position[0] * a;
                y += position[1] * a;
            }
        }
        double[] newPosition = new double[2];
        newPosition[0] = x;
        newPosition[1] = y;
        return newPosition;
    }

}
