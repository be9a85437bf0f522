/*
 * Robolectric tests of the ads the SDK posts as notifications. A location fix inside the Duomo's
 * geofence makes the SDK request that place's near-place and in-place ads from the local backend
 * and notify them. The tests send the notification's PendingIntents as taps and build the activity
 * each tap starts. They then check what that screen shows and which traces it writes.
 * configuredBackend runs the configuration job first, so the places are known before any fix
 * arrives.
 */
package com.zenvebex.proximity.manager;

import static com.zenvebex.proximity.manager.SdkTestApp.configuredBackend;
import static com.zenvebex.proximity.manager.SdkTestApp.locationFix;
import static com.zenvebex.proximity.manager.SdkTestApp.traces;
import static com.zenvebex.proximity.manager.SdkTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zenvebex.backend.ProximityBackend;
import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.R;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.adv.Attachment;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.model.adv.Event;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.ui.activity.ImageActivity;
import com.zenvebex.proximity.ui.activity.VideoActivity;
import com.zenvebex.proximity.ui.activity.WebActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class AdvNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every posted notification.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ProximityBackend backend;

    @Before
    public void start() throws Exception {
        backend = configuredBackend();
    }

    @After
    public void stop() {
        SdkTestApp.stopTimers();
        backend.stop();
    }

    /** Entering the Duomo by its geofence: its near-place and in-place ads come as notifications. */
    private Notification duomoAd() throws Exception {
        // 0.0002 degrees of latitude is about 22 m north of the Duomo's centre, inside its
        // geofence.
        locationFix(45.4642 + 0.0002, 9.1916);
        // Two notifications, one per ad. The in-place one is picked out by its title.
        waitFor("ads", () -> shadowOf(notifications).getAllNotifications().size() == 2);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if ("Welcome to the Duomo".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("no in-place ad");
        return null;
    }

    /** A tap on the notification or one of its buttons, and the screen it opens. */
    private Intent tap(PendingIntent intent) throws Exception {
        // Sending the PendingIntent queues its work, and idling the main looper runs it. The
        // shadow application then hands back the activity intent it started, or null if none was
        // started.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anAdForAPlaceEventIsNotifiedAndItsTapsOpenTheRightScreens() throws Exception {
        Notification ad = duomoAd();
        assertEquals("ZenvebexAdv", ad.getChannelId());
        assertEquals("Today's offers inside", ad.extras.getString(Notification.EXTRA_TEXT));
        // The four actions are, in order, video, HTML content, link and custom action. The taps
        // below rely on this order.
        assertEquals(4, ad.actions.length);
        assertEquals("Video", ad.actions[0].title.toString());

        // A tap on the notification itself opens the image screen.
        assertEquals(ImageActivity.class.getName(), tap(ad.contentIntent).getComponent().getClassName());

        Intent video = tap(ad.actions[0].actionIntent);
        // The activity is built from the tapped intent alone, so its extras must be enough to load
        // the video from the backend.
        VideoView videoView = Robolectric.buildActivity(VideoActivity.class, video).setup().get()
                .findViewById(R.id.com_zenvebex_activity_video_videoview);
        assertEquals("the video of the button", backend.getUrl() + "media/tour.mp4", shadowOf(videoView).getVideoPath());

        Intent html = tap(ad.actions[1].actionIntent);
        WebView page = Robolectric.buildActivity(WebActivity.class, html).setup().get().findViewById(R.id.com_zenvebex_activity_web_webview);
        // The HTML content reaches the WebView base64-encoded, and decoding it gives back the
        // markup.
        assertEquals("base64", shadowOf(page).getLastLoadData().encoding);
        assertEquals("<h1>Duomo offers</h1>", new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));

        Intent link = tap(ad.actions[2].actionIntent);
        page = Robolectric.buildActivity(WebActivity.class, link).setup().get().findViewById(R.id.com_zenvebex_activity_web_webview);
        // The link gets the app key as its first query parameter, jta, followed by more
        // parameters.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.getUrl() + "page?jta=ticketapp-key&"));

        // Impression traces are written asynchronously, hence the wait. There is one
        // adv_notification trace for each of the two ads.
        waitFor("impressions", () -> traces("adv_impression").size() == 4);
        assertEquals(2, traces("adv_notification").size());
    }

    @Test
    public void theScreenButtonsAndAnExternalLinkWork() throws Exception {
        // Registers a fake browser for http and https VIEW intents, so external links resolve to
        // an activity.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        Notification ad = duomoAd();

        ImageActivity screen = Robolectric.buildActivity(ImageActivity.class, tap(ad.contentIntent)).setup().get();
        ImageView image = screen.findViewById(R.id.com_zenvebex_activity_image_imageview);
        // The picture is set asynchronously, so the test waits for a drawable.
        waitFor("the picture", () -> image.getDrawable() != null);
        screen.findViewById(R.id.com_zenvebex_activity_info_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.com_zenvebex_activity_info_layout).getVisibility());
        screen.findViewById(R.id.com_zenvebex_activity_optout_button).performClick();
        // The opt-out button starts a view of the backend's optout page. The p parameter carries a
        // URL-safe base64 payload.
        Uri optout = shadowOf(screen).getNextStartedActivity().getData();
        assertTrue(optout.toString().startsWith(backend.getUrl() + "optout?p="));
        String payload = new String(Base64.decode(optout.getQueryParameter("p"), Base64.URL_SAFE));
        // The decoded payload joins ids with colons: the app key, then campaign, rule and place.
        assertTrue(payload, payload.contains(":ticketapp-key:a:") && payload.contains(":campaign-duomo:rule-duomo-in:duomo:"));
        // Tapping the picture starts a chooser and writes one adv_conversion trace.
        image.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        waitFor("conversion", () -> traces("adv_conversion").size() == 1);
        screen.findViewById(R.id.com_zenvebex_activity_close_button).performClick();
        assertTrue(screen.isFinishing());

        for (Notification near : shadowOf(notifications).getAllNotifications()) {
            // The other notification is the near-place ad. Its tap yields a link with the app key
            // added as jta.
            if (near != ad) {
                Intent link = tap(near.contentIntent);
                assertTrue(link.getData().toString().startsWith("https://www.offers.example/duomo?jta=ticketapp-key&"));
            }
        }
    }

    /** One made until its identity hash is odd, the platform's file descriptor bit. */
    private static Parcelable oddHashed(Callable<Parcelable> make) throws Exception {
        Parcelable object = make.call();
        // Makes objects until one has an odd hash. About half qualify, so a couple of calls
        // suffice on average.
        while ((object.hashCode() & 1) == 0) {
            object = make.call();
        }
        return object;
    }

    @Test
    public void theAdsPartsGoInAnIntentWithNoFileDescriptors() throws Exception {
        // hasFileDescriptors tests bit 1, CONTENTS_FILE_DESCRIPTOR, of each Parcelable extra's
        // describeContents. Every part here has that bit set in its hash, and the intent must
        // still report no descriptors.
        Intent intent = new Intent(app, WebActivity.class)
                .putExtra("content", oddHashed(() -> new Content(new JSONObject())))
                .putExtra("attachment", oddHashed(() -> new Attachment(new JSONObject())))
                .putExtra("event", oddHashed(() -> new Event(new JSONObject())))
                .putExtra("object", oddHashed(RemoteObject::new));

        assertFalse(intent.hasFileDescriptors());
    }

    @Test
    public void aCustomContentCallsTheListener() throws Exception {
        List<String> actions = new ArrayList<>();
        // The method reference records every action string the SDK hands to custom action
        // listeners.
        ProximitySDK.getInstance().addCustomActionListener(actions::add);
        Notification ad = duomoAd();

        // The fourth action starts no activity. Its action string goes to the listener instead.
        assertNull("no screen", tap(ad.actions[3].actionIntent));
        assertEquals(Collections.singletonList("tickets:duomo"), actions);
    }

    @Test
    public void anAdRequestWithNoAdShowsNothing() throws Exception {
        // A fix just inside Brera. The backend has no ads for Brera, so the SDK requests them but
        // shows nothing.
        locationFix(45.4719 + 0.0002, 9.1881);
        // The test waits both for the backend to log both requests and for the SDK to clear its
        // pending request rows.
        waitFor("brera's ad requests answered", () -> backend.getAdvRequests().size() == 2
                && Repositories.getRequestRepository(app).count() == 0);

        List<String> asked = new ArrayList<>();
        for (JSONObject request : backend.getAdvRequests()) {
            asked.add(request.getString("type") + " " + request.getString("placeId"));
        }
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList("nearplace brera", "inplace brera")));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(traces("adv_notification").isEmpty());
    }
}
