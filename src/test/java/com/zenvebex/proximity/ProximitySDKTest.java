/*
 * Robolectric tests of the SDK as the ticket app starts it. Each test gets a fresh local
 * ProximityBackend whose URL is written as the configuration endpoint. The tests drive the SDK
 * through its scheduled jobs and check what reaches storage, the trace repository or the backend.
 * waitFor polls because the SDK works on its own threads. The @After step stops the SDK's timers
 * and the backend so neither runs into the next test.
 */
package com.zenvebex.proximity;

import static com.zenvebex.proximity.manager.SdkTestApp.runJob;
import static com.zenvebex.proximity.manager.SdkTestApp.setConfigurationEndpoint;
import static com.zenvebex.proximity.manager.SdkTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenvebex.backend.ProximityBackend;
import com.zenvebex.proximity.listener.CustomActionListener;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.SdkTestApp;
import com.zenvebex.proximity.model.sql.Request;
import com.zenvebex.proximity.model.sql.Trace;
import com.zenvebex.proximity.remote.Client;
import com.zenvebex.proximity.repository.Repositories;
import com.zenvebex.proximity.repository.RequestRepository;
import com.zenvebex.proximity.repository.TraceRepository;
import com.zenvebex.proximity.scheduler.job.ConfigurationJob;
import com.zenvebex.proximity.scheduler.job.DatabaseCleanupJob;
import com.zenvebex.proximity.scheduler.job.TracesJob;

import it.dratalio.ticketapp.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
public class ProximitySDKTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProximityBackend backend;

    @Before
    public void startBackend() throws Exception {
        // The backend is created with the same key and secret the SDK holds, so its configuration
        // is accepted. The wrong-secret test shows the other case. The endpoint must be set before
        // any ConfigurationJob runs.
        backend = new ProximityBackend(ProximitySDK.getInstance().getApiKey(), ProximitySDK.getInstance().getSecret());
        setConfigurationEndpoint(backend.getUrl());
    }

    @After
    public void stop() {
        SdkTestApp.stopTimers();
        backend.stop();
    }

    /**
     * Reads the endpoints as persisted in shared preferences, as JSON under the SDK's
     * APPMANAGER_DATA key, so the stored copy is checked and not only the in-memory one. If the
     * key is missing, "{}" is parsed and getJSONObject throws, which fails the test.
     */
    private String storedTracesEndpoint() throws Exception {
        return new JSONObject(Factory.getSharedPreferences(app).getString("com.zenvebex.proximity-1.8.1.preferences.storage.APPMANAGER_DATA", "{}"))
                .getJSONObject("endpoints").getString("traces");
    }

    @Test
    public void theStartFetchesTheConfigurationAndStartsTheManagers() throws Exception {
        // The SDK took its key and secret from the app's string resources.
        assertEquals(app.getString(R.string.proximity_api_key), ProximitySDK.getInstance().getApiKey());
        assertEquals(app.getString(R.string.proximity_secret), ProximitySDK.getInstance().getSecret());
        runJob(ConfigurationJob.class);

        // After the job, the configuration from the backend is stored and every manager has
        // started.
        assertTrue(Factory.getStorageManager(app).getConfigurations().isEnabled());
        assertEquals(backend.getUrl(), Factory.getStorageManager(app).getEndpoints().getTraces());
        assertEquals(backend.getUrl(), storedTracesEndpoint());
        assertTrue(Factory.getTracesManager(app).isStarted());
        assertTrue(Factory.getPlacesManager(app).isStarted());
        assertTrue(Factory.getGeofenceManager(app).isStarted());
        assertTrue(Factory.getAdvManager(app).isStarted());
    }

    @Test
    public void aWrongSecretIsRefusedAndTheStoredConfigurationStays() throws Exception {
        // A first fetch stores this backend's endpoints.
        runJob(ConfigurationJob.class);
        // A second backend is registered with a different secret. Its configuration must be
        // refused, so the endpoints still point at the first backend, both in memory and in
        // preferences.
        ProximityBackend other = new ProximityBackend(ProximitySDK.getInstance().getApiKey(), "another-secret");
        setConfigurationEndpoint(other.getUrl());
        runJob(ConfigurationJob.class);
        other.stop();

        assertEquals(backend.getUrl(), Factory.getStorageManager(app).getEndpoints().getTraces());
        assertEquals(backend.getUrl(), storedTracesEndpoint());
    }

    @Test
    public void sessionStartAndEndReachTheBackend() throws Exception {
        runJob(ConfigurationJob.class);
        // Setting up, pausing and stopping an activity gives the SDK a session start and end,
        // which it records as two traces.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // The traces are written asynchronously, so the test waits for both before TracesJob sends
        // them.
        waitFor("session traces", () -> Repositories.getTraceRepository(app).count() == 2);
        runJob(TracesJob.class);

        Set<String> received = new HashSet<>();
        for (JSONObject trace : backend.getTraces()) {
            // Every sent trace carries the SDK's current session id.
            assertEquals(ProximitySDK.getInstance().getSessionId(), trace.getString("sessionId"));
            received.add(trace.getString("type"));
        }
        assertEquals(new HashSet<>(Arrays.asList("session_start", "session_end")), received);
        // After sending, the traces are removed from the repository, also asynchronously.
        waitFor("sent traces deleted", () -> Repositories.getTraceRepository(app).count() == 0);
    }

    @Test
    public void aConsentChangeIsStoredAndTraced() throws Exception {
        // what ProximitySDK.enabledCmp() before init gives
        Factory.getConsentManager(app).setEnabled(true);
        // With the consent manager enabled and no consent given yet, monitoring is not allowed.
        assertTrue(!Factory.getConsentManager(app).isMonitoringAllowed());

        // Giving consent to vendor 568 stores it and writes exactly one consent_change trace.
        ProximitySDK.getInstance().setGDPRConsent(568, true);
        waitFor("consent trace", () -> Repositories.getTraceRepository(app).count() == 1);

        assertTrue(ProximitySDK.getInstance().getGDPRConsent(568));
        assertTrue(Factory.getConsentManager(app).isMonitoringAllowed());
        // Only one READY trace exists, so fetching a single trace returns it.
        JSONObject trace = new JSONObject(Repositories.getTraceRepository(app).fetch(Trace.State.READY, 1).get(0).trace);
        assertEquals("consent_change", trace.getString("type"));
        assertEquals(568, trace.getInt("vendorId"));
        assertTrue(trace.getBoolean("consent"));
        assertEquals("11111", trace.getString("purposes"));
    }

    @Test
    public void aSignedPostIsAccepted() throws Exception {
        // A client built by hand, outside the SDK's managers, checks that a POST signed with the
        // key and secret passes the backend's check.
        Client client = Client.newInstance();
        client.setEndpoint(backend.getUrl());
        client.setApiKey(ProximitySDK.getInstance().getApiKey());
        client.setSecret(ProximitySDK.getInstance().getSecret());
        client.setAuthorization(Client.Authorization.SIGNATURE);
        // An array lets the callback write the status from another thread. 0 means no answer yet,
        // which is what waitFor tests.
        int[] status = {0};
        client.post("traces/batch", "{\"traces\":[{\"type\":\"test\"}]}", (code, response, error) -> status[0] = code);
        waitFor("the answer", () -> status[0] != 0);

        assertEquals(200, status[0]);
        // The batch's one trace was stored by the backend.
        assertEquals(1, backend.getTraces().size());
    }

    @Test
    public void clearingTheDefaultPreferencesWhileConsentIsOnIsNoChange() throws Exception {
        Factory.getConsentManager(app).setEnabled(true);
        // A GDPR key is written and then the whole default preferences are cleared while consent
        // is enabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABConsent_SubjectToGDPR", "1").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Runs the callbacks posted to the main looper before counting, so any trace they write
        // would be seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, Repositories.getTraceRepository(app).count());
    }

    @Test
    public void theCleanupJobRemovesOldRows() throws Exception {
        // Each pair has one row past the cleanup job's limit and one within it. Requests are 2 h
        // and 1 min old against a one-hour limit. Traces are 2 days and 1 h old against a one-day
        // limit.
        long now = System.currentTimeMillis();
        RequestRepository requests = Repositories.getRequestRepository(app);
        TraceRepository traces = Repositories.getTraceRepository(app);
        for (long age : new long[] {2 * 3600000L, 60000L}) {
            Request request = new Request();
            request.ts = now - age;
            request.type = "inplace";
            requests.add(request);
        }
        for (long age : new long[] {2 * 86400000L, 3600000L}) {
            Trace trace = new Trace();
            trace.trace = "{}";
            trace.ts = now - age;
            trace.state = Trace.State.READY;
            traces.add(trace);
        }
        // runJob fails unless the SDK has already scheduled this job.
        runJob(DatabaseCleanupJob.class);

        assertEquals("requests older than an hour are gone", 1, requests.count());
        assertEquals("traces older than a day are gone", 1, traces.count());
    }

    @Test
    public void customActionListenersAreAddedOnceAndRemoved() {
        // The same instance is added twice, so the second add is a duplicate and the list keeps
        // one entry.
        CustomActionListener listener = action -> { };
        ProximitySDK.getInstance().addCustomActionListener(listener);
        ProximitySDK.getInstance().addCustomActionListener(listener);
        assertEquals(1, ProximitySDK.getInstance().getCustomActionListeners().size());

        ProximitySDK.getInstance().removeCustomActionListener(listener);
        assertTrue(ProximitySDK.getInstance().getCustomActionListeners().isEmpty());
    }
}
