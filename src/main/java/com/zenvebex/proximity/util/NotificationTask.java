/*
 * Builds an advertisement notification on a background thread and posts it from onPostExecute,
 * optionally after a delay. doInBackground fills a builder from NotificationUtils with the adv's
 * text, actions and tap intent, downloading an image attachment along the way. Every intent and
 * the final notify call share one notificationId per task. The optional listener fires only after
 * the notification has actually been posted.
 */
package com.zenvebex.proximity.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.model.adv.Action;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Attachment;
import com.zenvebex.proximity.receiver.NotificationReceiver;
import com.zenvebex.proximity.remote.task.BitmapDownloadTask;

/**
 * Build and show an advertisement notification asynchronously.
 * Download banner if needed.
 */
public class NotificationTask extends AsyncTask<Void, Void, Notification> {

    private final Context context;
    private final Adv adv;
    private final Handler handler;
    /**
     * Drawn once per task from NotificationUtils' SecureRandom, so the content intent, every
     * action intent and the notify call all share the same id.
     */
    private final int notificationId = NotificationUtils.notificationId();

    private NotificationListener listener;

    public NotificationTask(Context context, Adv adv) {
        this.context = context.getApplicationContext();
        this.adv = adv;
        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // the task must be created on a thread that has one; delayed posts run on that thread.
        this.handler = new Handler();
    }

    @Override
    protected Notification doInBackground(Void... voids) {
        final Notification.Builder builder = NotificationUtils.getNotificationBuilder(context);
        // The builder already carries the default title from NotificationUtils, so an empty or
        // null adv title keeps that default instead of blanking it.
        if (!TextUtils.isEmpty(adv.getTitle())) {
            builder.setContentTitle(adv.getTitle());
        }
        builder.setContentText(adv.getMessage());
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        builder.setContentIntent(NotificationReceiver
                .getPendingIntent(notificationId, context, adv, adv.getContent()));

        // Each action gets its own PendingIntent built from its content but the same
        // notificationId. Below Jelly Bean, actions are dropped, and icon 0 means no action icon.
        for (Action action : adv.getActions()) {
            final PendingIntent intent = NotificationReceiver
                    .getPendingIntent(notificationId, context, adv, action.getContent());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.addAction(new Notification.Action(0, action.getText(), intent));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.addAction(0, action.getText(), intent);
            }
        }
        // BigTextStyle is the fallback expanded view; a downloaded image below replaces it with
        // BigPictureStyle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new Notification.BigTextStyle());
        }

        final Attachment attachment = adv.getAttachment();
        if (Attachment.TYPE_IMAGE.equals(attachment.getType())) {
            // The download runs synchronously on this background thread; a null bitmap leaves the
            // notification without a large icon and with the text style.
            final Bitmap bitmap = BitmapDownloadTask.download(attachment.getSource());
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // bigLargeIcon(null) hides the large icon in the expanded view, so the same
                    // bitmap is not shown twice.
                    builder.setStyle((new Notification.BigPictureStyle())
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(bitmap));
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(CompatUtils.getColor(context, R.color.zenvebex_notification_color));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Notifications sharing a rule id are grouped together.
            builder.setGroup(adv.getRuleId());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }
        // getNotification is the pre-Jelly Bean counterpart of build.
        return builder.getNotification();
    }

    @Override
    protected void onPostExecute(final Notification notification) {
        super.onPostExecute(notification);
        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A null notification or a missing NotificationManager drops the advertisement silently,
        // and the listener is never called.
        if (notification == null) {
            return;
        }
        if (manager == null) {
            return;
        }
        // The delay goes to postDelayed, so it counts milliseconds: 3000 posts about three seconds
        // later, while 0 or a negative value posts at once. The listener field is read only when
        // posting, so a listener set after execution starts can still be called.
        final int delay = adv.getDelay();
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    manager.notify(NotificationUtils.CHANNEL_ID, notificationId, notification);
                    if (listener != null) {
                        listener.onCompletion(notification);
                    }
                }
            }, delay);
        } else {
            manager.notify(NotificationUtils.CHANNEL_ID, notificationId, notification);
            if (listener != null) {
                listener.onCompletion(notification);
            }
        }
    }

    /**
     * Set notification listener to listen the completion event.
     *
     * @param listener NotificationListener
     */
    public void setNotificationListener(NotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Notification listener.
     */
    public interface NotificationListener {
        void onCompletion(Notification notification);
    }

}
