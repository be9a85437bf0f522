package com.zenvebex.proximity.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenvebex.proximity.R;

import java.security.SecureRandom;

/**
 * Utility class to help to build and check notifications.
 */
public class NotificationUtils {

    /**
     * Used both as the channel id and as the tag for every notify call.
     */
    public static final String CHANNEL_ID = "ZenvebexAdv";

    private static final SecureRandom random = new SecureRandom(); 

    private NotificationUtils() {
        // Hide constructor
    }

    /**
     * Create a random notification id
     * @return int notification id
     */
    public static int notificationId() {
        // Any int, negative ones included. Collisions are unlikely but not ruled out.
        return random.nextInt();
    }

    /**
     * Get a notification builder to customize.
     *
     * @param context Context
     * @return Notification.Builder
     */
    public static Notification.Builder getNotificationBuilder(Context context) {
        // On API 26+ a notification posted to a channel that does not exist is not shown, so the
        // channel is ensured before every build.
        ensureChannel(context);
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the full content show on the lock screen.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // Default title. NotificationTask overrides it when the adv has a non-empty title.
        builder.setContentTitle(context.getString(R.string.zenvebex_notification_title));
        builder.setSmallIcon(R.drawable.ic_stat_zenvebex_default);
        return builder;
    }

    private static void ensureChannel(Context context) {
        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.d("Creating notification channel " + CHANNEL_ID);
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ZenveBex",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists does not reset importance the user has
            // changed.
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * SDK channel is mandatory to show notification.
     * User can turn on/off this channel. Before API 26 there are no channels, so it is enabled.
     *
     * @param context Context
     * @return true if enabled, otherwise false
     */
    public static boolean isChannelEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            final NotificationChannel channel = manager
                    .getNotificationChannel(CHANNEL_ID);
            return channel != null && channel
                    .getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return false;
    }

}
