package com.zenvebex.proximity.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class to run a task periodically in a handler thread.
 */
public final class TimerUtils {

    private TimerUtils() {
        // Hide constructor
    }

    /**
     * Run a task in a handler with period (in milliseconds).
     *
     * @param period unit is milliseconds, at least one second
     * @param handler the handler to run the task
     * @param task the task to run
     * @return the constructed timer
     */
    public static Timer start(long period, final Handler handler, final Runnable task) {
        if (period < TimeUtils.Unit.SECOND) {
            period = TimeUtils.Unit.SECOND;
        }
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(task);
            }
        }, period, period);
        return timer;
    }

}
