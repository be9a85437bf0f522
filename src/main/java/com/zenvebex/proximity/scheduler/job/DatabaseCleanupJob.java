/*
 * Scheduled job that runs cleanup on the request, beacon area, beacon proximity and trace
 * repositories off the main thread, then reports completion to the job scheduler. Nothing runs
 * when the SDK is not initialized.
 */
package com.zenvebex.proximity.scheduler.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.Logger;

public class DatabaseCleanupJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("DatabaseCleanupJob is started");
            BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
                @Override
                public void doInBackground() {
                    // The four cleanups run one after another in this order on the background
                    // thread, all before onPostExecute.
                    Repositories.getRequestRepository(getApplicationContext()).cleanup();
                    Repositories.getBeaconareaRepository(getApplicationContext()).cleanup();
                    Repositories.getBeaconProximityRepository(getApplicationContext()).cleanup();
                    Repositories.getTraceRepository(getApplicationContext()).cleanup();
                }

                @Override
                public void onPostExecute() {
                    Logger.v("DatabaseCleanupJob has finished");
                    jobFinished(params, false);
                }
            });
            // Returning true keeps the job open until onPostExecute calls jobFinished; false there
            // asks for no reschedule.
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
