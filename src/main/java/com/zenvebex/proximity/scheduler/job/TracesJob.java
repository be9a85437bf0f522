/*
 * Scheduled job that asks the traces manager to send traces when the SDK is initialized; it holds
 * the job open until the completion listener fires, then ends it without reschedule whether the
 * send succeeded or not.
 */
package com.zenvebex.proximity.scheduler.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.TracesManager;
import com.zenvebex.proximity.util.Logger;

public class TracesJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("TracesJob is started");
            Factory.getTracesManager(this).send(new TracesManager.SendCompletionListener() {
                @Override
                public void onComplete(boolean success) {
                    Logger.v("TracesJob has finished");
                    jobFinished(params, false);
                }
            });
            // True because jobFinished comes later, from onComplete.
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
