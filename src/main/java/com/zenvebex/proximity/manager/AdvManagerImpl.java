/*
 * Keeps a stored queue of proximity events and posts them one at a time to the configured "pads"
 * endpoint, turning each successful answer into an ADV notification. start() checks configuration,
 * consent and location permission, then hands a timer a runnable that calls sendNextRequest();
 * queue() stores a Request in the request repository only while started. sendNextRequest() reads
 * the first stored request in the background and passes it to sendRequest(), which builds the JSON
 * body, posts it to "adv" and deletes the request once the call completes. The sending flag lets
 * only one post through at a time, and onAdvReceived() traces the ADV and shows it through a
 * NotificationTask.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.sql.Request;
import com.zenvebex.proximity.remote.Client;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.DisplayUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NetworkUtils;
import com.zenvebex.proximity.util.NotificationTask;
import com.zenvebex.proximity.util.TimeUtils;
import com.zenvebex.proximity.util.TimerUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advertising Manager
 * <p>
 * Queues proximity events and requests the ADV contents for them.
 */
class AdvManagerImpl implements AdvManager {

    /**
     * Application context, which outlives any Activity passed to the constructor; Factory keeps
     * this instance in a static field.
     */
    private final Context context;
    /**
     * Bound to the Looper of the thread that builds this manager, and handed to TimerUtils with
     * the runnable that calls sendNextRequest().
     */
    private final Handler handler = new Handler();
    /**
     * Set by start() once every check passes and cleared by stop(); queue() drops events while it
     * is false.
     */
    private boolean started;
    private Timer timer;
    /**
     * True from the moment a post begins until its completion callback runs; getAndSet in
     * sendRequest lets only one caller through.
     */
    private AtomicBoolean sending = new AtomicBoolean();

    AdvManagerImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * All four conditions must hold: SDK enabled, advertising enabled, monitoring consent, and at
     * least one location permission; the first failing check returns false.
     */
    boolean canStartAdvertising() {
        // Checks if the SDK is active
        if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
            return false;
        }
        // Checks if the SDK is ADV active
        if (!Factory.getStorageManager(context).getConfigurations().isAdvertisingEnabled()) {
            return false;
        }
        // Checks if user gave his consent to be monitored
        if (!Factory.getConsentManager(context).isMonitoringAllowed()) return false;

        // Checks at least one location permission is given
        if (!CompatUtils.hasLocationPermissions(context)) {
            return false;
        }
        return true;
    }

    /**
     * Starts processing ADV requests.
     */
    void start() {
        // When a check fails, started keeps its previous value; after refresh() that value is
        // already false.
        if (!canStartAdvertising()) {
            return;
        }
        started = true;
        // Cancelling any earlier timer means repeated start() calls leave only one schedule
        // driving sendNextRequest().
        if (timer != null) {
            timer.cancel();
        }
        timer = TimerUtils.start(1000L, handler, new Runnable() {
            @Override
            public void run() {
                sendNextRequest();
            }
        });
    }

    /**
     * Stops any active processing and scheduling.
     */
    void stop() {
        started = false;
        if (timer != null) {
            timer.cancel();
            // Nulling the field lets a later start() skip the cancel and shows that nothing is
            // scheduled.
            timer = null;
        }
    }

    @Override
    public void refresh() {
        // stop() runs first so start() re-runs its checks against the current configuration; if
        // any check now fails, the manager stays stopped.
        stop();
        start();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void queue(final String type, final boolean enter, final String placeId, final String areaId) {
        // Events arriving while stopped are discarded, not stored.
        if (!started) {
            return;
        }
        // persist the request in background
        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
            @Override
            public void doInBackground() {
                Request request = new Request();
                // Milliseconds here; sendRequest divides by 1000 before posting.
                request.ts = System.currentTimeMillis();
                request.type = type;
                request.enter = enter;
                request.placeId = placeId;
                request.areaId = areaId;
                // Only stored here; sendNextRequest(), driven by the timer, picks it up later.
                Repositories.getRequestRepository(context).add(request);
            }
        });
    }

    /**
     * The lock only covers starting the background task; the lookup and the send run afterwards,
     * outside it.
     */
    final synchronized void sendNextRequest() {
        // Without network the stored requests stay in the repository for a later call.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        BackgroundTask.start(new BackgroundTask.BackgroundTaskListener() {
            private Request foundRequest = null;
            @Override
            public void doInBackground() {
                foundRequest = Repositories.getRequestRepository(context).findFirst();
            }
            @Override
            public void onPostExecute() {
                // Null means findFirst() returned nothing, so there is nothing to send.
                if (foundRequest != null) {
                    sendRequest(foundRequest);
                }
            }
        });
    }

    private void sendRequest(final Request request) {
        String endpoint = Factory.getStorageManager(context).getEndpoints().getPads();
        // No endpoint configured: this returns before touching sending, so the request stays
        // stored.
        if (TextUtils.isEmpty(endpoint)) {
            return;
        }
        // A true result means a post is still pending; this request stays stored for a later call.
        if (sending.getAndSet(true) == true) {
            return;
        }
        Client client = Client.newInstance();
        client.setEndpoint(endpoint);
        client.setApiKey(ProximitySDK.getInstance().getApiKey());
        client.setSecret(ProximitySDK.getInstance().getSecret());
        client.setAuthorization(Client.Authorization.BASIC);
        JSONObject data = new JSONObject();
        try {
            // Stored milliseconds become whole seconds, e.g. 5500 ms gives 5.
            data.put("ts", request.ts / 1000);
            data.put("type", request.type);
            data.put("enter", request.enter);
            data.put("placeId", request.placeId);
            data.put("areaId", request.areaId);
            data.put("sessionId", ProximitySDK.getInstance().getSessionId());
            data.put("udid", ProximitySDK.getInstance().getInstallationId());
            data.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            data.put("lang", Locale.getDefault().getLanguage());
            // The TimeUtils value is divided by 1000, e.g. 3600000 gives 3600.
            data.put("tz", TimeUtils.timezoneMillis() / 1000L);
            data.put("os", "android");
            data.put("osVersion", Build.VERSION.SDK_INT);
            data.put("brand", Build.MANUFACTURER);
            data.put("model", Build.MODEL);
            data.put("screenSize", DisplayUtils.getScreenInches(context));
            data.put("screenDensity", DisplayUtils.getScreenDensity(context));
            data.put("screenResolution", DisplayUtils.getScreenResolutionDescription(context));
            data.put("sdkBuild", 493);
            data.put("sdkVersion", "1.8.1");
            data.put("appId", context.getPackageName());
            data.put("appBuild", CompatUtils.getAppBuild(context));
            data.put("appVersion", CompatUtils.getAppVersion(context));

        } catch (JSONException e) { }
        Logger.v("AdvManager.request = " + data.toString());
        client.post("adv", data.toString(), new Client.CompletionListener() {
            @Override
            public void onComplete(int status, RemoteObject data, Error error) {
                // Cleared before anything else in the callback, so the next request can be posted.
                sending.set(false);
                // The request is deleted whatever the status, so a non-200 answer removes it from
                // the queue without another attempt.
                Repositories.getRequestRepository(context).delete(request);
                Logger.v(String.format(Locale.getDefault(), "AdvManager.result = %d", status));
                // Only status 200 parses the "data" object into an Adv.
                if (status == 200) {
                    onAdvReceived(new Adv(data.getJSONObject("data")));
                }
            }
        });
    }

    void onAdvReceived(Adv adv) {
        Logger.i(String.format(Locale.US, "Received ADV content %s (delay %d, message '%s')", adv.getContent().getId(), adv.getDelay(), adv.getMessage()));
        Factory.getTracesManager(context).traceAdvNotification(adv);
        // SERIAL_EXECUTOR runs these tasks one after another in submission order, so ADVs received
        // close together are handled in sequence.
        new NotificationTask(context, adv).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

}
