/*
 * Robolectric tests of how the SDK turns location fixes, beacon sightings and Wi-Fi scans into
 * stored places and in-place, near-place and in-area traces. Each test starts from a configured
 * local backend. It sends a fix near a place, so the SDK loads the places around it with their
 * Wi-Fi networks and beacon regions. It then feeds the next signal by hand and waits for the
 * traces. Bluetooth LE is reported present and enabled before the SDK starts, and timers and
 * backend are stopped after each test.
 */
package com.zenvebex.proximity.manager;

import static com.zenvebex.proximity.manager.SdkTestApp.configuredBackend;
import static com.zenvebex.proximity.manager.SdkTestApp.locationFix;
import static com.zenvebex.proximity.manager.SdkTestApp.runJob;
import static com.zenvebex.proximity.manager.SdkTestApp.traces;
import static com.zenvebex.proximity.manager.SdkTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenvebex.backend.ProximityBackend;
import com.zenvebex.proximity.R;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.proximity.Wifinetwork;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.scheduler.alarm.ScheduledService;
import com.zenvebex.proximity.scheduler.job.PlaceStatusJob;
import com.zenvebex.proximity.scheduler.job.WifiScanJob;
import com.zenvebex.proximity.service.ForegroundService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PlacesDetectionTest {

    private static final double DUOMO_LAT = 45.4642, DUOMO_LON = 9.1916;
    private static final double BRERA_LAT = 45.4719, BRERA_LON = 9.1881;
    /** About 150 m, in degrees of latitude. */
    private static final double NEAR = 0.00135;

    private final Application app = RuntimeEnvironment.getApplication();
    private ProximityBackend backend;

    @Before
    public void start() throws Exception {
        // Set before configuredBackend starts the managers, so the beacon scanner sees Bluetooth
        // LE present and enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        backend = configuredBackend();
    }

    @After
    public void stop() {
        SdkTestApp.stopTimers();
        backend.stop();
    }

    private void placesNear(double latitude, double longitude) throws Exception {
        locationFix(latitude, longitude);
        // Places are stored once the answer to the fix has been parsed. An empty map means not
        // yet.
        waitFor("places", () -> !Factory.getStorageManager(app).getPlaces().isEmpty());
    }

    private JSONObject inPlace() throws Exception {
        // Traces come oldest first, so this is the first in_place trace.
        waitFor("in place", () -> !traces("in_place").isEmpty());
        return traces("in_place").get(0);
    }

    @Test
    public void aLocationFixNearAPlaceGivesTheNearPlaceEventAndThePlacesUpdate() throws Exception {
        // 150 m north of the Duomo: near it but not inside.
        placesNear(DUOMO_LAT + NEAR, DUOMO_LON);
        waitFor("near place", () -> !traces("near_place").isEmpty());

        StorageManager storage = Factory.getStorageManager(app);
        assertEquals("the places within the radius", new HashSet<>(Arrays.asList("duomo", "brera")), storage.getPlaces().keySet());
        // The loaded places bring their Wi-Fi networks, looked up by BSSID, and the beacon region
        // UUIDs to monitor.
        assertEquals("brera-w", storage.getWifinetworkId("02:00:00:00:b0:01"));
        assertEquals(Collections.singletonList("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), storage.getRegions());
        JSONObject near = traces("near_place").get(0);
        assertEquals("duomo", near.getString("placeId"));
        assertEquals("duomo-g", near.getString("geofenceId"));
        assertTrue(near.getBoolean("enter"));
        // The one fix gave exactly one location trace.
        assertEquals(1, traces("location").size());
        assertTrue("150 m from the centre is not inside", traces("in_place").isEmpty());
    }

    @Test
    public void theWifiNetworksHandedOutStayWholeThroughAReload() throws Exception {
        placesNear(DUOMO_LAT + NEAR, DUOMO_LON);
        StorageManager storage = Factory.getStorageManager(app);
        waitFor("wifi networks", () -> storage.getWifinetworks().size() == 2);
        // This keeps the map handed out before the reload. Parsing an empty proximity object must
        // empty the stored networks while this map keeps its two entries.
        HashMap<String, Wifinetwork> handedOut = storage.getWifinetworks();
        storage.parseProximityData(new RemoteObject("{}"));

        assertEquals(new HashSet<>(Arrays.asList("duomo-w", "brera-w")), handedOut.keySet());
        assertTrue(storage.getWifinetworks().isEmpty());
    }

    @Test
    public void aPlaceWithBeaconsForcesTheForegroundUntilItsAlarm() throws Exception {
        placesNear(DUOMO_LAT + NEAR, DUOMO_LON);
        // Being near a place with beacons starts ForegroundService. Its foreground notification
        // shows the SDK's message.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().get();
        assertEquals(app.getString(R.string.zenvebex_notification_message),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // two minutes on, the alarm runs ScheduledService, which ends the mode
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        // The alarm is not fired here by itself. Its saved intent is delivered to ScheduledService
        // directly as one start command.
        Robolectric.buildService(ScheduledService.class, shadowOf(alarm).getSavedIntent()).create().startCommand(0, 1);
        waitFor("foreground service stopped", () -> shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void enteringAPlaceByGeofenceIsTraced() throws Exception {
        // About 22 m north of the centre, inside the Duomo's geofence, so the geofence alone gives
        // in_place.
        locationFix(DUOMO_LAT + 0.0002, DUOMO_LON);
        JSONObject inPlace = inPlace();
        assertEquals("duomo", inPlace.getString("placeId"));
        assertEquals("geofence", inPlace.getString("source"));
        assertEquals("duomo-g", inPlace.getString("sourceId"));
        assertTrue(inPlace.getBoolean("enter"));
    }

    @Test
    public void enteringAPlaceByBeaconIsTraced() throws Exception {
        placesNear(DUOMO_LAT + NEAR, DUOMO_LON);
        // The beacons manager is the BeaconScanner implementation, whose callbacks are invoked
        // directly below.
        BeaconScanner scanner = (BeaconScanner) Factory.getBeaconsManager(app);
        assertTrue(scanner.isStarted());
        // AltBeacon's side: its service connects, measures the distance and ranges the beacon
        scanner.onBeaconServiceConnect();
        // Every beacon now measures 1.5 m, whatever its RSSI and power.
        Beacon.setDistanceCalculator((txPower, rssi) -> 1.5);
        Beacon beacon = new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("1").setId3("1")
                .setRssi(-60).setTxPower(-59).build();
        // The beacon goes to every ranging notifier registered with AltBeacon, as its service
        // would deliver it.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), null);
        }
        // Waits until a sighting of duomo-b1 is stored. A negative distance means none has been
        // stored yet.
        waitFor("sighting", () -> Repositories.getBeaconProximityRepository(app).getDistance("duomo-b1") >= 0);
        // the ticks of the scanner's and the area manager's timers
        scanner.updateProximities();
        ((BeaconareaManagerImpl) Factory.getBeaconareaManager(app)).updateCurrentArea();

        JSONObject inPlace = inPlace();
        assertEquals("duomo", inPlace.getString("placeId"));
        assertEquals("beacon", inPlace.getString("source"));
        assertEquals("duomo-b1", inPlace.getString("sourceId"));
        // The same sighting places the device in the beacon's area, duomo-a1, within the Duomo.
        waitFor("in area", () -> !traces("in_area").isEmpty());
        assertEquals("duomo-a1", traces("in_area").get(0).getString("areaId"));
        assertEquals("duomo", traces("in_area").get(0).getString("placeId"));
    }

    private void enterBreraByWifi() throws Exception {
        // About 100 m south of Brera, close enough for its places and networks to be loaded.
        placesNear(BRERA_LAT - 0.0009, BRERA_LON);
        // The scan reports the BSSID that the storage maps to brera-w. 2412 MHz is Wi-Fi channel
        // 1.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Brera", "02:00:00:00:b0:01", "", -50, 2412)));
        // The job reads the scan results and matches them to the stored networks.
        runJob(WifiScanJob.class);
    }

    @Test
    public void enteringAPlaceByWifiIsTraced() throws Exception {
        enterBreraByWifi();
        JSONObject inPlace = inPlace();
        assertEquals("brera", inPlace.getString("placeId"));
        assertEquals("wifinetwork", inPlace.getString("source"));
        assertEquals("brera-w", inPlace.getString("sourceId"));
    }

    @Test
    @Config(instrumentedPackages = "com.zenvebex.proximity") // the SDK's clock is then Robolectric's
    public void leavingAPlaceIsTracedAfterItsTime() throws Exception {
        enterBreraByWifi();
        inPlace();
        // Right after entering, the status job finds the stay still current and writes no exit.
        runJob(PlaceStatusJob.class);
        assertEquals("still inside", 1, traces("in_place").size());

        // Moves the shared clock on eleven minutes with no new Wi-Fi sighting. The next status job
        // then writes an exit trace for Brera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        runJob(PlaceStatusJob.class);
        waitFor("left", () -> traces("in_place").size() == 2);
        assertEquals("brera", traces("in_place").get(1).getString("placeId"));
        assertFalse(traces("in_place").get(1).getBoolean("enter"));
    }
}
