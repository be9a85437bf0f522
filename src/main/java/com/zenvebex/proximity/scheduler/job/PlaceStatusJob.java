/*
 * Scheduled job that refreshes the places status through the places manager when the SDK is
 * initialized, doing the work inside onStartJob itself.
 */
package com.zenvebex.proximity.scheduler.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.util.Logger;

public class PlaceStatusJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("PlaceStatusJob is started");
            Factory.getPlacesManager(this).refreshPlacesStatus();
            Logger.v("PlaceStatusJob has finished");
        }
        // False in both cases: once refreshPlacesStatus returns, the job counts as done, whether
        // or not the SDK was ready.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
