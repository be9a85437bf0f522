/*
 * Handles the intents fired by Scheduler's alarms on pre-Lollipop devices, dispatching each by its
 * action string to the matching manager or repository call. IntentService runs onHandleIntent on a
 * worker thread, one intent at a time, and stops itself once its queue is empty. Nothing runs
 * until the SDK is initialized, and unknown or missing actions are ignored.
 */
package com.zenvebex.proximity.scheduler.alarm;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.service.ForegroundService;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.Logger;

public class ScheduledService extends IntentService {
    /**
     * These strings must equal the actions Scheduler sets on its alarm intents, since they both
     * route the work here and keep each alarm distinct.
     */
    public final static String ACTION_CONFIGURATION_UPDATE = "com.zenvebex.proximity.intent.action.CONFIGURATION_UPDATE";
    public final static String ACTION_TRACES_SEND = "com.zenvebex.proximity.intent.action.TRACES_SEND";
    public final static String ACTION_WIFISCAN_START = "com.zenvebex.proximity.intent.action.WIFISCAN_START";
    public final static String ACTION_PLACESTATUS_START = "com.zenvebex.proximity.intent.action.PLACESTATUS_START";
    public final static String ACTION_DATABASE_CLEANUP_START = "com.zenvebex.proximity.intent.action.DATABASE_CLEANUP_START";
    public final static String ACTION_FORCED_FOREGROUND_STOP = "com.zenvebex.proximity.intent.action.FORCED_FOREGROUND_STOP";

    public ScheduledService() {
        super("ScheduledService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started by alarms only, never bound.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the SDK is not initialized this run is dropped; a repeating alarm delivers the same
        // action again at its next interval.
        if (!ProximitySDK.isInitialized()) {
            return;
        }
        Logger.d("ScheduledService.onHandleIntent : " + (intent != null ? intent.getAction() : " null"));

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_CONFIGURATION_UPDATE.equals(action)) {
            ProximitySDK.getInstance().updateConfiguration(null);
        } else if (ACTION_TRACES_SEND.equals(action)) {
            Factory.getTracesManager(getApplicationContext()).send(null);
        } else if (ACTION_WIFISCAN_START.equals(action)) {
            Factory.getWifiManager(getApplicationContext()).startScan();
        } else if (ACTION_PLACESTATUS_START.equals(action)) {
            Factory.getPlacesManager(getApplicationContext()).refreshPlacesStatus();
        } else if (ACTION_DATABASE_CLEANUP_START.equals(action)) {
            // Cleanup is handed to BackgroundTask rather than done directly on this worker thread;
            // it cleans the request, beacon area, beacon proximity and trace stores in that order.
            BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
                @Override
                public void doInBackground() {
                    Repositories.getRequestRepository(getApplicationContext()).cleanup();
                    Repositories.getBeaconareaRepository(getApplicationContext()).cleanup();
                    Repositories.getBeaconProximityRepository(getApplicationContext()).cleanup();
                    Repositories.getTraceRepository(getApplicationContext()).cleanup();
                }

                @Override
                public void onPostExecute() {
                    Logger.v("DatabaseCleanupJob has finished");
                }
            });
        } else if (ACTION_FORCED_FOREGROUND_STOP.equals(action)) {
            // Both managers leave forced foreground mode before ForegroundService is stopped.
            Factory.getBeaconsManager(getApplicationContext()).forceForeground(false);
            Factory.getBeaconareaManager(getApplicationContext()).forceForeground(false);
            stopService(new Intent(this, ForegroundService.class));
        }
    }
}
