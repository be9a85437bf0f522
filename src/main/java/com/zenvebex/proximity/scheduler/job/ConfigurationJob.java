/*
 * Scheduled job that asks the SDK to refresh its configuration, but only once the SDK is
 * initialized; the job stays open while that asynchronous update runs and is closed from its
 * completion callback without asking for a reschedule.
 */
package com.zenvebex.proximity.scheduler.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.util.Logger;

public class ConfigurationJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("ConfigurationJob is started");
            ProximitySDK.getInstance().updateConfiguration(new ProximitySDK.UpdateConfigurationListener() {
                @Override
                public void onConfigurationUpdate(boolean success) {
                    Logger.v("ConfigurationJob has finished");
                    jobFinished(params, false);
                }
            });
            // True tells the system the work continues until jobFinished is called from the
            // listener.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
