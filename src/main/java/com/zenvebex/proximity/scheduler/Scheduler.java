/*
 * Schedules and cancels the SDK's recurring background work, using JobScheduler jobs on Lollipop
 * and later and AlarmManager alarms that start ScheduledService with an action string on older
 * releases. Each kind of work gets a fixed offset from 1 to 5, added to baseJobId to form its job
 * id, and the matching cancel method uses the same offset. baseJobId therefore has to be settled
 * before anything is scheduled, or later cancels will target different ids. Alarms are told apart
 * only by their action, so a cancel rebuilds the same intent to match. The one-shot forced
 * foreground stop uses an alarm on every release.
 */
package com.zenvebex.proximity.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.scheduler.alarm.ScheduledService;
import com.zenvebex.proximity.scheduler.job.ConfigurationJob;
import com.zenvebex.proximity.scheduler.job.DatabaseCleanupJob;
import com.zenvebex.proximity.scheduler.job.PlaceStatusJob;
import com.zenvebex.proximity.scheduler.job.TracesJob;
import com.zenvebex.proximity.scheduler.job.WifiScanJob;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.TimeUtils;

import java.util.Calendar;
import java.util.Locale;

public class Scheduler {
    /**
     * Job ids run from baseJobId + 1 to baseJobId + 5. Changing this after scheduling leaves
     * earlier jobs under their old ids, where the cancel methods no longer reach them.
     */
    private static int baseJobId = 182734746;

    /**
     * Private so the class is used only through its static methods.
     */
    private Scheduler() {

    }

    public static int getBaseJobId() {
        return baseJobId;
    }

    public static void setBaseJobId(int baseJobId) {
        Scheduler.baseJobId = baseJobId;
    }

    /**
     * Schedule configuration update
     *
     * @param context Context
     */
    public static void scheduleConfigurationUpdate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On newer releases this replaces job baseJobId + 1 with one that runs every 30
            // minutes and only when a network is available.
            scheduleJob(context, ConfigurationJob.class, 30L * TimeUtils.Unit.MINUTE, 1, true);
        } else {
            // Any existing configuration alarm is cancelled before the new repeating alarm is set.
            cancelAlarm(context, ScheduledService.ACTION_CONFIGURATION_UPDATE);
            scheduleRepeatingAlarm(context, ScheduledService.ACTION_CONFIGURATION_UPDATE, 30L * TimeUtils.Unit.MINUTE);
        }
    }

    /**
     * Schedule traces sending
     *
     * @param context Context
     */
    public static void scheduleTraces(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs every 15 minutes (900,000 ms) with a network requirement; the alarm fallback
            // takes its interval from the stored configuration instead.
            scheduleJob(context, TracesJob.class, 15L * TimeUtils.Unit.MINUTE, 2, true);
        } else {
            // The configured interval is multiplied by 1000, so a value of 600 repeats the alarm
            // every 600,000 ms, or 10 minutes.
            scheduleRepeatingAlarm(context, ScheduledService.ACTION_TRACES_SEND, Factory.getStorageManager(context).getConfigurations().getTracesSendInterval() * 1000L);
        }
    }

    /**
     * Cancel scheduled trace sending
     *
     * @param context Context
     */
    public static void cancelTraces(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Offset 2 must match the one scheduleTraces uses, or this cancels nothing.
            cancelJob(context, 2);
        } else {
            cancelAlarm(context, ScheduledService.ACTION_TRACES_SEND);
        }
    }

    /**
     * Schedule wifi scanning
     *
     * @param context Context
     */
    public static void scheduleWifiScan(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unlike configuration and traces, wifi scanning has no network requirement.
            scheduleJob(context, WifiScanJob.class, 20L * TimeUtils.Unit.MINUTE, 3, false);
        } else {
            scheduleRepeatingAlarm(context, ScheduledService.ACTION_WIFISCAN_START, 20L * TimeUtils.Unit.MINUTE);
        }
    }

    /**
     * Cancel scheduled wifi scanning
     *
     * @param context Context
     */
    public static void cancelWifiScan(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context, 3);
        } else {
            cancelAlarm(context, ScheduledService.ACTION_WIFISCAN_START);
        }
    }

    /**
     * Schedule a regular place status update
     *
     * @param context Context
     */
    public static void schedulePlaceStatus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The job repeats every 15 minutes, while the alarm fallback below repeats every 10.
            scheduleJob(context, PlaceStatusJob.class, 15L * TimeUtils.Unit.MINUTE, 4, false);
        } else {
            scheduleRepeatingAlarm(context, ScheduledService.ACTION_PLACESTATUS_START, 10L * TimeUtils.Unit.MINUTE);
        }
    }

    /**
     * Cancel scheduled place status updates
     *
     * @param context Context
     */
    public static void cancelPlaceStatus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context, 4);
        } else {
            cancelAlarm(context, ScheduledService.ACTION_PLACESTATUS_START);
        }
    }

    /**
     * Schedule a database cleanup
     *
     * @param context Context
     */
    public static void scheduleDatabaseCleanup(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob(context, DatabaseCleanupJob.class, 60L * TimeUtils.Unit.MINUTE, 5, false);
        } else {
            scheduleRepeatingAlarm(context, ScheduledService.ACTION_DATABASE_CLEANUP_START, 60L * TimeUtils.Unit.MINUTE);
        }
    }

    /**
     * Cancel scheduled database cleanup
     *
     * @param context Context
     */
    public static void cancelDatabaseCleanup(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context, 5);
        } else {
            cancelAlarm(context, ScheduledService.ACTION_DATABASE_CLEANUP_START);
        }
    }

    /**
     * Schedule forced foreground stop
     *
     * @param context Context
     * @param milliseconds Milliseconds until forced stop
     */
    public static void scheduleForcedForegroundStop(Context context, long milliseconds) {
        // A single, non-repeating alarm; scheduling again replaces the pending stop, because the
        // PendingIntent for this action is the same one.
        scheduleAlarm(context, ScheduledService.ACTION_FORCED_FOREGROUND_STOP, milliseconds);
    }

    private static void scheduleAlarm(Context context, String action, long milliseconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, ScheduledService.class);
            intent.setAction(action);

            // Request code 0 is shared by every action; the intents differ only by action, which
            // PendingIntent matching compares, so each action keeps its own alarm.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC uses wall-clock time and does not wake the device. Example: 300,000 ms fires
            // about five minutes from now and logs 300 seconds.
            alarmManager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + milliseconds, pendingIntent);

            Logger.d(String.format(Locale.getDefault(), "Scheduling action %s after %d seconds", action, milliseconds / 1000));
        }
    }

    private static void scheduleRepeatingAlarm(Context context, String action, long milliseconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, ScheduledService.class);
            intent.setAction(action);

            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The first run comes about 100 ms from now, then repeats inexactly so the system can
            // batch it with other alarms.
            alarmManager.setInexactRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + 100L, milliseconds, pendingIntent);

            Logger.d(String.format(Locale.getDefault(), "Scheduling action %s every %d seconds", action, milliseconds / 1000));
        }
    }

    private static void cancelAlarm(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, ScheduledService.class);
            intent.setAction(action);

            // Rebuilds the same action intent and flags used when scheduling, so the PendingIntent
            // matches and cancel removes that alarm.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    private static void scheduleJob(Context context, Class jobClass, long millis, int id, boolean requiresNetwork) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Any job already using this id is cancelled first, so rescheduling swaps in the new
            // interval and constraints.
            jobScheduler.cancel(baseJobId + id);
            ComponentName serviceName = new ComponentName(context, jobClass);
            JobInfo.Builder builder = new JobInfo.Builder(baseJobId + id, serviceName);
            if (requiresNetwork)
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPeriodic(millis);
            // Persisted jobs survive a device reboot, which the platform allows only for apps
            // holding the boot-completed permission.
            builder.setPersisted(true);
            jobScheduler.schedule(builder.build());

            Logger.d(String.format(Locale.getDefault(), "Scheduling job %d (%s) every %d seconds", baseJobId + id, serviceName.toShortString(), millis / 1000));
        }
    }

    private static void cancelJob(Context context, int id) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Cancels by id alone; if no job has that id, nothing happens.
            jobScheduler.cancel(baseJobId + id);
        }
    }

}
