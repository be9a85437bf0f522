package com.zenvebex.proximity.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.listener.CustomActionListener;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.ui.activity.ImageActivity;
import com.zenvebex.proximity.ui.activity.VideoActivity;
import com.zenvebex.proximity.ui.activity.WebActivity;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NotificationUtils;

import java.util.List;

/**
 * The receiver for Intent broadcasted from notifications of type: custom, image, video, html and link.
 * It processes the Content (dismiss notification, store tracings and open the appropriate ContentActivity)
 */
public class NotificationReceiver extends BroadcastReceiver {

    /* Public */

    /**
     * Factory method generating a PendingIntent with the proper extra parameters
     * @param notificationId The notification ID
     * @param context The Context
     * @param advertisement An Adv object
     * @param content A Content object
     * @return A PendingIntent to open the Content
     */
    public static PendingIntent getPendingIntent(int notificationId, Context context, Adv advertisement, Content content) {
        // The notification id travels as an extra so onReceive can cancel the notification that
        // was tapped.
        Intent cIntent = new Intent(context, NotificationReceiver.class);
        cIntent.putExtra("adv", advertisement);
        cIntent.putExtra("content", content);
        cIntent.putExtra("notification_id", notificationId);

        // PendingIntents that differ only in extras count as the same, so a fresh request code per
        // call keeps each notification's extras apart. FLAG_UPDATE_CURRENT replaces the extras
        // only if a code repeats.
        return PendingIntent.getBroadcast(context, NotificationUtils.notificationId(), cIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /* BroadcastReceiver */

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ProximitySDK.isInitialized()) { return; }

        Adv advertisement = intent.getParcelableExtra("adv");
        Content content = intent.getParcelableExtra("content");
        // 0 is the fallback when the extra is absent and means nothing gets cancelled below.
        int notificationId = intent.getIntExtra("notification_id", 0);

        if (advertisement == null) {
            Logger.w("Missing Adv from Intent");
            return;
        }

        if (content == null) {
            Logger.w("Missing Content from Intent");
            return;
        }

        // Close the notification drawer
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Dismiss the notification
        if (notificationId != 0) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The tag must match the one the notification was posted with, or cancel has no
                // effect.
                manager.cancel(NotificationUtils.CHANNEL_ID, notificationId);
            }
        }

        // Send the impression tracing
        Factory.getTracesManager(context).traceAdvImpression(advertisement, content);

        // Open the Content
        switch (content.getType()) {
            // Custom content opens no activity; its source string is handed to the registered
            // listeners.
            case Content.TYPE_CUSTOM:
                dispatchCustomAction(content);
                break;

            case Content.TYPE_IMAGE:
                startContentActivity(context, advertisement, content, ImageActivity.class);
                break;

            case Content.TYPE_VIDEO:
                startContentActivity(context, advertisement, content, VideoActivity.class);
                break;

            case Content.TYPE_HTML:
                startContentActivity(context, advertisement, content, WebActivity.class);
                break;

            case Content.TYPE_LINK:
                // External links leave the app through ACTION_VIEW; internal ones are rendered in
                // WebActivity.
                if (content.isExternal()) {
                    openExternalUrl(context, advertisement, content);
                } else {
                    startContentActivity(context, advertisement, content, WebActivity.class);
                }
                break;

            default:
                Logger.w("Unrecognized Content type");
        }
    }


    /* Private */

    /**
     * Dispatches the CustomAction to the CustomActionListeners
     * @param content A Content
     */
    private void dispatchCustomAction(Content content) {
        // Each listener is guarded on its own, so one that throws neither stops the rest nor
        // crashes the receiver.
        for (CustomActionListener listener : ProximitySDK.getInstance().getCustomActionListeners()) {
            try {
                listener.onCustomAction(content.getSource());
            } catch (Exception exception) {
                Logger.e("CustomActionListener.onCustomAction Exception", exception);
            }
        }
    }

    /**
     * Opens the ContentActivity corresponding to the Content being passed
     * @param context The Context
     * @param advertisement An Adv object
     * @param content A Content object
     * @param classz The ContentActivity class to open
     */
    private void startContentActivity(Context context, Adv advertisement, Content content, Class<? extends ContentActivity> classz) {
        Intent intent = new Intent(context, classz);
        intent.putExtra(ContentActivity.EXTRA_ADV, advertisement);
        intent.putExtra(ContentActivity.EXTRA_CONTENT, content);
        // The context here is not an Activity, and starting an activity from such a context
        // without NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the external URL represented by the Content @param content
     * An external URL can be an URL or an external deep linking
     * @param context The Context
     * @param advertisement An Adv object
     * @param content A "link" Content object
     */
    private void openExternalUrl(Context context, Adv advertisement, Content content) {
        String source = content.getSource();
        Uri.Builder builder = Uri.parse(source).buildUpon();
        // Tracking parameters go only on URLs starting with "http"; other schemes such as deep
        // links open unchanged. Initialization is checked again because getInstance is used next.
        if (source.startsWith("http") && ProximitySDK.isInitialized()) {
            ProximitySDK sdk = ProximitySDK.getInstance();
            builder.appendQueryParameter("jta", sdk.getApiKey());
            builder.appendQueryParameter("jti", sdk.getAdvertisingIdentifier());
            builder.appendQueryParameter("jtu", sdk.getInstallationId());
            builder.appendQueryParameter("jtc", advertisement.getCampaignId());
            builder.appendQueryParameter("jtr", advertisement.getRuleId());
            // getEvent() must be non-null for any external link reaching this point.
            builder.appendQueryParameter("jtp", advertisement.getEvent().getPlaceId());
            builder.appendQueryParameter("jto", content.getId());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no resolving activity, startActivity would throw ActivityNotFoundException; the
        // link is skipped instead.
        if (!infos.isEmpty()) {
            context.startActivity(intent);
        }
    }
}
