package com.zenvebex.proximity.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Looper;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.repository.Repositories;

import it.dratalio.ticketapp.Setup;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app, which starts the SDK. The SDK keeps its managers in static fields, which outlive the
 * application of an earlier test: they are stopped and dropped before the app starts.
 */
public class SdkTestApp extends Setup {

    @Override
    public void onCreate() {
        Context old = ProximitySDK.isInitialized() ? ProximitySDK.getApplicationContext() : null;
        if (old != null) {
            ((AdvManagerImpl) Factory.getAdvManager(old)).stop();
            ((BeaconScanner) Factory.getBeaconsManager(old)).stopScanning();
            ((BeaconareaManagerImpl) Factory.getBeaconareaManager(old)).stop();
        }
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
        Repositories.setTraceRepository(null);
        Repositories.setRequestRepository(null);
        Repositories.setBeaconareaRepository(null);
        Repositories.setBeaconProximityRepository(null);
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        super.onCreate();
    }

    /** Points the SDK's configuration end point setting at a server. */
    public static void setConfigurationEndpoint(String url) {
        Factory.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.zenvebex.proximity.preferences.CONFIGURATION_ENDPOINT", url).commit();
    }

    /** Runs the main looper until the condition holds, while the SDK's threads talk to the stand-in. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs a job the SDK scheduled, as JobScheduler would, and waits until it finishes. */
    public static <T extends JobService> T runJob(final Class<T> jobClass) throws Exception {
        final JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitFor(jobClass.getSimpleName() + " scheduled", () -> {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getService().getClassName().equals(jobClass.getName())) {
                    return true;
                }
            }
            return false;
        });
        final T job = Robolectric.setupService(jobClass);
        if (job.onStartJob(null)) {
            waitFor(jobClass.getSimpleName(), () -> shadowOf(job).getIsJobFinished());
        }
        return job;
    }
}
