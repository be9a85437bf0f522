/*
 * Collects analytics events as JSON traces, stores them locally and uploads them in batches. Each
 * trace method builds a flat JSON object with a type, a timestamp in seconds and the session and
 * device identifiers from ProximitySDK. queueTrace then saves that object in the trace repository
 * in state READY, handing the insert to BackgroundTask. start arms the Scheduler's trace job and
 * stop cancels it. send gathers up to 500 READY rows, marks them QUEUED and posts them as one
 * batch; on HTTP 200 it deletes them, and otherwise it returns them to READY. The sending and
 * started flags are the only mutable instance state.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.model.sql.Trace;
import com.zenvebex.proximity.remote.Client;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.ConsentUtils;
import com.zenvebex.proximity.util.DisplayUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NetworkUtils;
import com.zenvebex.proximity.util.TimeUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TracesManagerImpl implements TracesManager {
    private final Context context;
    /**
     * True while a send call is fetching a batch; getAndSet in send lets only one fetch run at a
     * time, and any overlapping call reports false.
     */
    private AtomicBoolean sending = new AtomicBoolean();
    /**
     * Set only after start passes its configuration and consent checks; an early return from start
     * leaves the previous value, so refresh relies on stop to clear it.
     */
    private boolean started;

    TracesManagerImpl(Context context) {
        this.context = context;
    }

    public void start() {
        // Both checks must pass before the trace job is scheduled; if either fails the method
        // returns without touching started or the schedule.
        if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
            return;
        }
        if (!Factory.getConsentManager(context).isMonitoringAllowed()) {
            return;
        }
        started = true;
        Scheduler.scheduleTraces(context);
    }

    public void stop() {
        started = false;
        Scheduler.cancelTraces(context);
    }

    @Override
    public void refresh() {
        // Stopping first means a refresh after configuration or consent is withdrawn ends with no
        // scheduled job and isStarted false, since start then returns early.
        stop();
        start();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void traceSessionStart() {
        // Any exception while building, including one thrown by a helper such as CompatUtils or
        // DisplayUtils, is caught below, so the event is logged and dropped and never reaches the
        // queue.
        try {
            JSONObject json = new JSONObject();

            json.put("type", "session_start");
            // Timestamps are whole seconds: 1234567 ms divided by 1000 gives 1234, and the
            // remainder is discarded.
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            json.put("locationState", CompatUtils.locationState(context).getState());
            json.put("bluetoothState", CompatUtils.bluetoothState(context).getState());
            json.put("notificationState", CompatUtils.notificationState(context).getState());
            json.put("cmpEnabled", Factory.getConsentManager(context).isEnabled());
            json.put("subjectGDPR", Factory.getConsentManager(context).isSubjectToGDPR());
            json.put("consentZenvebex", Factory.getConsentManager(context).isVendorConsentGiven(ConsentUtils.Vendors.ZENVEBEX));
            json.put("consentSignals", Factory.getConsentManager(context).isVendorConsentGiven(ConsentUtils.Vendors.SIGNALS));
            json.put("deviceOs", "android");
            json.put("deviceOsVersion", String.valueOf(Build.VERSION.SDK_INT));
            json.put("deviceBrand", Build.MANUFACTURER);
            json.put("deviceModel", Build.MODEL);
            json.put("carrierName", NetworkUtils.getCarrierName(context));
            json.put("deviceSize", DisplayUtils.getScreenInches(context));
            json.put("deviceResolution", DisplayUtils.getScreenResolutionDescription(context));
            json.put("deviceLanguage", Locale.getDefault().getLanguage());
            // The value from TimeUtils.timezoneMillis is divided by 1000 to match the seconds used
            // elsewhere, so 3600000 becomes 3600.
            json.put("deviceTimezone", TimeUtils.timezoneMillis() / 1000L);
            json.put("sdkBuild", 493);
            json.put("sdkVersion", "1.8.1");
            json.put("appId", context.getPackageName());
            json.put("appBuild", CompatUtils.getAppBuild(context));
            json.put("appVersion", CompatUtils.getAppVersion(context));

            // Serialised before queueing, so the background insert only stores a string and never
            // touches this JSONObject.
            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "session_start" + "'", e);
        }
    }

    @Override
    public void traceSessionEnd() {
        // Carries only the common identity fields; device, app and consent details are sent only
        // with session_start.
        try {
            JSONObject json = new JSONObject();

            json.put("type", "session_end");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "session_end" + "'", e);
        }
    }

    @Override
    public void traceNearPlaceEvent(
            final String placeId,
            final String geofenceId,
            final boolean enter) {
        try {
            JSONObject json = new JSONObject();

            json.put("type", "near_place");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            // With org.json, putting a null value removes the key, so a null placeId or geofenceId
            // is absent from the trace rather than sent as null.
            json.put("placeId", placeId);
            json.put("geofenceId", geofenceId);
            json.put("enter", enter);

            // The location is the geofence manager's last known fix, not one tied to this event;
            // when it returns null, all five location keys are left out.
            Location location = Factory.getGeofenceManager(context).getLastKnownLocation();
            if (location != null) {
                json.put("locationLat", location.getLatitude());
                json.put("locationLon", location.getLongitude());
                json.put("locationSpeed", location.getSpeed());
                json.put("locationAccuracy", location.getAccuracy());
                // Location.getTime is epoch milliseconds, so it is divided by 1000 to match ts.
                json.put("locationTimestamp", location.getTime() / 1000L);
            }

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "near_place" + "'", e);
        }
    }

    @Override
    public void traceInPlaceEvent(
            final String placeId,
            final boolean enter,
            final String source,
            final String sourceId) {
        try {
            JSONObject json = new JSONObject();

            json.put("type", "in_place");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            json.put("placeId", placeId);
            // source and sourceId are stored exactly as passed and, like placeId, vanish from the
            // JSON when null.
            json.put("source", source);
            json.put("sourceId", sourceId);
            json.put("enter", enter);

            Location location = Factory.getGeofenceManager(context).getLastKnownLocation();
            if (location != null) {
                json.put("locationLat", location.getLatitude());
                json.put("locationLon", location.getLongitude());
                json.put("locationSpeed", location.getSpeed());
                json.put("locationAccuracy", location.getAccuracy());
                json.put("locationTimestamp", location.getTime() / 1000L);
            }

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "in_place" + "'", e);
        }
    }

    @Override
    public void traceInAreaEvent(
            final String placeId,
            final String areaId,
            final boolean enter) {
        try {
            JSONObject json = new JSONObject();

            json.put("type", "in_area");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            json.put("placeId", placeId);
            // Same layout as the near-place trace, with areaId in place of geofenceId.
            json.put("areaId", areaId);
            json.put("enter", enter);

            Location location = Factory.getGeofenceManager(context).getLastKnownLocation();
            if (location != null) {
                json.put("locationLat", location.getLatitude());
                json.put("locationLon", location.getLongitude());
                json.put("locationSpeed", location.getSpeed());
                json.put("locationAccuracy", location.getAccuracy());
                json.put("locationTimestamp", location.getTime() / 1000L);
            }

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "in_area" + "'", e);
        }
    }

    @Override
    public void traceLocation(Location location) {
        // The location here is the argument, so the location keys are present whenever the trace
        // is queued; a null location throws inside the try and is only logged.
        try {
            JSONObject json = new JSONObject();

            json.put("type", "location");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            json.put("locationLat", location.getLatitude());
            json.put("locationLon", location.getLongitude());
            json.put("locationSpeed", location.getSpeed());
            json.put("locationAccuracy", location.getAccuracy());
            json.put("locationTimestamp", location.getTime() / 1000L);

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "location" + "'", e);
        }
    }

    @Override
    public void traceAdvNotification(Adv adv) {
        try {
            // The debug log reads adv.getRuleId before any JSON is built, so a null adv fails here
            // and is caught and logged.
            Logger.d(String.format("Queueing '%s' for %s", "adv_notification", adv.getRuleId()));

            JSONObject json = new JSONObject();

            json.put("type", "adv_notification");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            json.put("campaignId", adv.getCampaignId());
            json.put("ruleId", adv.getRuleId());
            // The notification trace takes the content id from the adv itself, while impression
            // and conversion take it from their separate content argument.
            json.put("contentId", adv.getContent().getId());
            json.put("eventType", adv.getEvent().getType());
            json.put("enter", adv.getEvent().isEnter());
            json.put("placeId", adv.getEvent().getPlaceId());
            json.put("areaId", adv.getEvent().getAreaId());
            // Only this trace records whether the app was in the background, read from the
            // lifecycle manager at the moment of queueing.
            json.put("background", Factory.getLifecycleManager().inBackground());

            Location location = Factory.getGeofenceManager(context).getLastKnownLocation();
            if (location != null) {
                json.put("locationLat", location.getLatitude());
                json.put("locationLon", location.getLongitude());
                json.put("locationSpeed", location.getSpeed());
                json.put("locationAccuracy", location.getAccuracy());
                json.put("locationTimestamp", location.getTime() / 1000L);
            }

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "adv_notification" + "'", e);
        }
    }

    @Override
    public void traceAdvImpression(Adv adv, Content content) {
        try {
            Logger.d(String.format("Queueing '%s' for %s", "adv_impression", adv.getRuleId()));

            JSONObject json = new JSONObject();

            json.put("type", "adv_impression");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            json.put("campaignId", adv.getCampaignId());
            json.put("ruleId", adv.getRuleId());
            // Uses the content argument rather than adv.getContent, so the id reported can differ
            // from the adv's own content.
            json.put("contentId", content.getId());
            json.put("eventType", adv.getEvent().getType());
            json.put("enter", adv.getEvent().isEnter());
            json.put("placeId", adv.getEvent().getPlaceId());
            json.put("areaId", adv.getEvent().getAreaId());

            Location location = Factory.getGeofenceManager(context).getLastKnownLocation();
            if (location != null) {
                json.put("locationLat", location.getLatitude());
                json.put("locationLon", location.getLongitude());
                json.put("locationSpeed", location.getSpeed());
                json.put("locationAccuracy", location.getAccuracy());
                json.put("locationTimestamp", location.getTime() / 1000L);
            }

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "adv_impression" + "'", e);
        }
    }

    @Override
    public void traceAdvConversion(Adv adv, Content content) {
        try {
            Logger.d(String.format("Queueing '%s' for %s", "adv_conversion", adv.getRuleId()));

            JSONObject json = new JSONObject();

            // Identical fields to the impression trace; only the type value tells the two apart.
            json.put("type", "adv_conversion");
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            json.put("campaignId", adv.getCampaignId());
            json.put("ruleId", adv.getRuleId());
            json.put("contentId", content.getId());
            json.put("eventType", adv.getEvent().getType());
            json.put("enter", adv.getEvent().isEnter());
            json.put("placeId", adv.getEvent().getPlaceId());
            json.put("areaId", adv.getEvent().getAreaId());

            Location location = Factory.getGeofenceManager(context).getLastKnownLocation();
            if (location != null) {
                json.put("locationLat", location.getLatitude());
                json.put("locationLon", location.getLongitude());
                json.put("locationSpeed", location.getSpeed());
                json.put("locationAccuracy", location.getAccuracy());
                json.put("locationTimestamp", location.getTime() / 1000L);
            }

            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "adv_conversion" + "'", e);
        }
    }

    @Override
    public void traceConsentChange(final int vendorId, final boolean consent, final String consentString, final String purposes) {
        try {
            Logger.d("Queueing '" + "consent_change" + "' " + consent + " for " + vendorId);

            JSONObject json = new JSONObject();

            json.put("type", "consent_change");
            json.put("vendorId", vendorId);
            json.put("consent", consent);
            // consentString and purposes are dropped from the JSON when null, because of org.json
            // put semantics.
            json.put("consentString", consentString);
            json.put("purposes", purposes);
            json.put("subjectGDPR", Factory.getConsentManager(context).isSubjectToGDPR());
            json.put("ts", System.currentTimeMillis() / 1000L);
            json.put("sessionId", ProximitySDK.getInstance().getSessionId());
            json.put("udid", ProximitySDK.getInstance().getInstallationId());
            json.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
            json.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
            queueTrace(json.toString());

        } catch (Throwable e) {
            Logger.e("Cannot queue '" + "consent_change" + "'", e);
        }
    }

    /**
     * Returns at once after handing the insert to BackgroundTask. The row keeps the serialised
     * JSON, an insert time in milliseconds (unlike the seconds inside the JSON) and state READY,
     * which is the state fetchTraces selects.
     */
    private void queueTrace(final String json) {
        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
            @Override
            public void doInBackground() {
                Trace trace = new Trace();
                trace.trace = json;
                trace.ts = System.currentTimeMillis();
                trace.state = Trace.State.READY;
                Repositories.getTraceRepository(context).add(trace);
            }
        });
    }

    /**
     * synchronized so the three guards run for one caller at a time. Every exit reports through
     * completionListener when it is non-null: false for no network, an empty traces endpoint, a
     * send already fetching, or an empty batch, and the HTTP outcome otherwise.
     */
    @Override
    public synchronized void send(final SendCompletionListener completionListener) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (completionListener != null) {
                completionListener.onComplete(false);
            }
            return;
        }

        final String endpoint = Factory.getStorageManager(context).getEndpoints().getTraces();
        if (TextUtils.isEmpty(endpoint)) {
            if (completionListener != null) {
                completionListener.onComplete(false);
            }
            return;
        }
        // getAndSet returns the previous value, so a second caller arriving while a fetch is
        // pending sees true and leaves without starting another fetch.
        if (sending.getAndSet(true)) {
            if (completionListener != null) {
                completionListener.onComplete(false);
            }
            return;
        }
        fetchTraces(new TraceBatchCallback() {
            @Override
            public void onTracesFetched(final List<Trace> list) {
                // The flag is cleared once the batch is fetched, before the upload; a new send
                // cannot pick up these rows because they are now QUEUED and fetchTraces only
                // selects READY ones.
                sending.set(false);

                if (list == null || list.size() == 0) {
                    if (completionListener != null) {
                        completionListener.onComplete(false);
                    }
                    return;
                }

                final String body = toBatchJson(list);
                final String apiKey = ProximitySDK.getInstance().getApiKey();
                final String apiSecret = ProximitySDK.getInstance().getSecret();

                Logger.v("TracesManager." + "send" + " = " + body);

                Client client = Client.newInstance();
                client.setEndpoint(endpoint);
                client.setApiKey(apiKey);
                client.setSecret(apiSecret);
                client.setAuthorization(Client.Authorization.BASIC);
                client.setParallelExecution(true);
                // Posts to the traces/batch path on the configured endpoint, using basic
                // authorization built from the SDK's API key and secret.
                client.post("traces/batch", body, new Client.CompletionListener() {
                    @Override
                    public void onComplete(int statusCode, RemoteObject object, Error error) {
                        // Only status 200 counts as success; any other code, including 201 or 204,
                        // returns the rows to READY so a later send retries them.
                        final boolean succeeded = (statusCode == 200);
                        // The repository update is started in the background, and the listener
                        // below is called without waiting for it, so the rows may still be QUEUED
                        // when onComplete runs.
                        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
                            @Override
                            public void doInBackground() {
                                if (succeeded) {
                                    Repositories.getTraceRepository(context).delete(list);
                                } else {
                                    Repositories.getTraceRepository(context).updateState(list, Trace.State.READY);
                                }
                            }
                        });
                        if (completionListener != null) {
                            completionListener.onComplete(succeeded);
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives the fetched batch through onPostExecute once the background fetch has finished.
     */
    private interface TraceBatchCallback {
        void onTracesFetched(List<Trace> list);
    }

    /**
     * Reads at most 500 READY traces and marks them QUEUED within one background step, so a later
     * fetch cannot select the same rows. The traces field carries the result from doInBackground
     * to onPostExecute, which passes it to the callback.
     */
    private void fetchTraces(final TraceBatchCallback callback) {
        BackgroundTask.start(new BackgroundTask.BackgroundTaskListener() {
            private List<Trace> traces = null;

            @Override
            public void doInBackground() {
                traces = Repositories.getTraceRepository(context).fetch(Trace.State.READY, 500);
                // Skips the update when nothing was fetched; the empty list still reaches the
                // callback, where send treats it as nothing to upload.
                if (traces.size() > 0) {
                    Repositories.getTraceRepository(context).updateState(traces, Trace.State.QUEUED);
                }
            }

            @Override
            public void onPostExecute() {
                callback.onTracesFetched(traces);
            }
        });
    }

    /**
     * Wraps the stored strings as {"traces":[...]}, parsing each one back into a JSONObject so it
     * is embedded as an object rather than a quoted string. If any stored string fails to parse,
     * the exception is swallowed before putOpt runs and the method returns {} with no traces key.
     */
    private static String toBatchJson(List<Trace> traces) {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Trace trace : traces) {
                JSONObject item = new JSONObject(trace.trace);
                array.put(item);
            }
            json.putOpt("traces", array);
        } catch (JSONException e) {
            // ignore
        }
        return json.toString();
    }
}
