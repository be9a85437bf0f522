/*
 * Scheduled job that starts a Wi-Fi scan through the SDK's wifi manager when the SDK is
 * initialized.
 */
package com.zenvebex.proximity.scheduler.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.util.Logger;

public class WifiScanJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("WifiScanJob is started");
            Factory.getWifiManager(this).startScan();
            Logger.v("WifiScanJob has finished");
        }
        // The job only starts the scan and does not wait for results, so it reports itself done
        // right away.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
