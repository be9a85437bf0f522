/*
 * Test application and shared helpers for the SDK tests. It clears the SDK's static managers and
 * repositories, then lets the app's own setup start the SDK. The static helpers point the SDK at a
 * local backend, feed it location fixes, run its scheduled jobs and read back traces. Waiting
 * works by idling Robolectric's main looper between short real sleeps, because the SDK does its
 * work on its own threads while callbacks land on the main looper.
 */
package com.zenvebex.proximity.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.zenvebex.backend.ProximityBackend;
import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.model.sql.Trace;
import com.zenvebex.proximity.receiver.LocationReceiver;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.scheduler.job.ConfigurationJob;

import it.dratalio.ticketapp.Setup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app, which starts the SDK. The SDK keeps its managers in static fields, which outlive the
 * application of an earlier test: they are stopped and dropped before the app starts.
 */
public class SdkTestApp extends Setup {

    /** Stops the SDK's timers, which would otherwise run on into later tests. */
    public static void stopTimers() {
        // Only an initialized SDK has managers whose timers need stopping.
        if (ProximitySDK.isInitialized()) {
            Context context = ProximitySDK.getApplicationContext();
            ((AdvManagerImpl) Factory.getAdvManager(context)).stop();
            ((BeaconScanner) Factory.getBeaconsManager(context)).stopScanning();
            ((BeaconareaManagerImpl) Factory.getBeaconareaManager(context)).stop();
        }
    }

    @Override
    public void onCreate() {
        // The previous test's timers are stopped first. Once the fields below are null, their
        // managers can no longer be reached.
        stopTimers();
        Factory.setLifecycleManager(null);
        Factory.setAdvManager(null);
        Factory.setWifinetworkManager(null);
        Factory.setBeaconareaManager(null);
        Factory.setBeaconsManager(null);
        Factory.setGeofenceManager(null);
        Factory.setPlacesManager(null);
        Factory.setStorageManager(null);
        Factory.setTracesManager(null);
        Factory.setConsentManager(null);
        Factory.setSharedPreferences(null);
        // The repositories are cleared as well, so nothing from an earlier application carries
        // over.
        Repositories.setTraceRepository(null);
        Repositories.setRequestRepository(null);
        Repositories.setBeaconareaRepository(null);
        Repositories.setBeaconProximityRepository(null);
        // Location permissions are granted before super.onCreate starts the SDK, so they hold from
        // the start.
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        super.onCreate();
    }

    /** Points the SDK's configuration end point setting at a server. */
    public static void setConfigurationEndpoint(String url) {
        // commit writes synchronously, so the setting is stored before the next job reads it.
        Factory.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.zenvebex.proximity.preferences.CONFIGURATION_ENDPOINT", url).commit();
    }

    /**
     * Runs the main looper until the condition holds, while the SDK's threads talk to the stand-in
     * (at most 10 s: counted in sleeps, as Robolectric's clock stands still).
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Idles once before the first check, so work already posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; !condition.call(); i++) {
            // 1000 rounds of 10 ms sleeps, about 10 s of real time.
            if (i == 1000) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The stand-in, registered with the app's key and secret, and the configuration job run against it. */
    public static ProximityBackend configuredBackend() throws Exception {
        ProximityBackend backend = new ProximityBackend(ProximitySDK.getInstance().getApiKey(), ProximitySDK.getInstance().getSecret());
        setConfigurationEndpoint(backend.getUrl());
        runJob(ConfigurationJob.class);
        return backend;
    }

    /** A location fix as the fused location provider hands it to the SDK's receiver. */
    public static void locationFix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        // An explicit intent to LocationReceiver. It carries the LocationResult under the extra
        // key the Play services location API uses for fused fixes.
        app.sendBroadcast(new Intent(app, LocationReceiver.class).setAction(LocationReceiver.LOCATION_UPDATE)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));
        // Delivers the broadcast before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored traces of a type, oldest first. */
    public static List<JSONObject> traces(String type) throws Exception {
        List<JSONObject> traces = new ArrayList<>();
        // Reads at most 500 READY traces. Traces in other states or beyond that count are not
        // returned.
        for (Trace trace : Repositories.getTraceRepository(RuntimeEnvironment.getApplication()).fetch(Trace.State.READY, 500)) {
            JSONObject json = new JSONObject(trace.trace);
            // getString throws if a trace has no type field.
            if (json.getString("type").equals(type)) {
                traces.add(json);
            }
        }
        return traces;
    }

    /** Runs a job the SDK scheduled, as JobScheduler would, and waits until it finishes. */
    public static <T extends JobService> T runJob(final Class<T> jobClass) throws Exception {
        final JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Waits until the SDK has scheduled a job for this service class, and fails after about 10
        // s if it never does.
        waitFor(jobClass.getSimpleName() + " scheduled", () -> {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getService().getClassName().equals(jobClass.getName())) {
                    return true;
                }
            }
            return false;
        });
        final T job = Robolectric.setupService(jobClass);
        // onStartJob is called with null parameters. If it returns true the work goes on
        // elsewhere, so the test waits until the job reports finished. If it returns false the job
        // is already done.
        if (job.onStartJob(null)) {
            waitFor(jobClass.getSimpleName(), () -> shadowOf(job).getIsJobFinished());
        }
        return job;
    }
}
