/*
 * Bound service that, on Android O and above and only when the stored configuration enables it,
 * moves itself to the foreground with an ongoing notification, and removes that notification when
 * destroyed. Binding returns an empty binder, so clients gain no methods, only the binding itself.
 */
package com.zenvebex.proximity.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.util.NotificationUtils;

public class ForegroundService extends Service {

    public static final int NOTIFICATION_ID = 6001;

    private LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below O nothing is shown; the service runs as a plain bound service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Factory.getStorageManager(this).getConfigurations().hasForegroundService()) {
                Notification.Builder notificationBuilder = NotificationUtils.getNotificationBuilder(getApplicationContext());
                notificationBuilder.setContentText(this.getString(R.string.zenvebex_notification_message));
                notificationBuilder.setOngoing(true);
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification posted in onCreate.
        stopForeground(true);
    }

    /* This Service is to be bound */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
